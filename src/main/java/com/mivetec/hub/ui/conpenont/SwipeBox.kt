/*
 * SwipeBox lets a row slide left to reveal a panel beneath it, snapping between two anchors:
 * closed at 0 and open at minus the panel's measured width. Measured sizes feed back into layout:
 * the panel width rebuilds the drag anchors, and the content height sets the panel height. When a
 * drag settles on a new value, the caller is told; when checked changes, the row animates to
 * match. SwipeRemoveItem keeps its own checked flag and shows a red panel that closes the row and
 * calls onRemove when tapped.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.abs

@Composable
fun SwipeBox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    bottomContent: @Composable BoxScope.() -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val bottomWidth = remember { mutableFloatStateOf(0f) }
    val contentHeight = remember { mutableIntStateOf(0) }
    val forceAnimationCheck = remember { mutableStateOf(false) }

    // Keyed on the measured width, so the state is rebuilt once the panel is measured; before
    // that, both anchors sit at 0. For example, a 120px panel gives anchors 0 and -120.
    val anchoredState = remember(-bottomWidth.floatValue) {
        AnchoredDraggableState(
            initialValue = checked,
            DraggableAnchors {
                false at 0f
                true at -bottomWidth.floatValue
            },
        )
    }

    val onUpdateCheckedChange = rememberUpdatedState(onCheckedChange)
    val updateChecked = rememberUpdatedState(checked)

    // The caller is notified only when the settled value differs from checked. Flipping
    // forceAnimationCheck restarts the effect below, so the row animates back if the caller does
    // not adopt the new value.
    LaunchedEffect(anchoredState) {
        snapshotFlow { anchoredState.currentValue }.collectLatest {
            if (updateChecked.value != it) {
                onUpdateCheckedChange.value?.invoke(it)
                forceAnimationCheck.value = !forceAnimationCheck.value
            }
        }
    }

    // Also keyed on checked, so a change made outside this composable animates the row; if the
    // value already matches, nothing moves.
    LaunchedEffect(checked, forceAnimationCheck.value) {
        if (checked != anchoredState.currentValue) {
            anchoredState.animateTo(checked)
        }
    }


    // Dragging is disabled when onCheckedChange is null, and clipping keeps the shifted content
    // inside the row bounds.
    Box(
        modifier
            .anchoredDraggable(
                anchoredState,
                orientation = Orientation.Horizontal,
                enabled = onCheckedChange != null,
            )
            .clipToBounds()
    ) {
        // The panel fades in with the drag fraction, e.g. an offset of -60 on a 120px panel gives
        // alpha 0.5.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .height(with(LocalDensity.current) { contentHeight.intValue.toDp() })
                .onSizeChanged {
                    bottomWidth.floatValue = it.width.toFloat()
                }
                .alpha(abs(anchoredState.offset) / bottomWidth.floatValue)
        ) {
            bottomContent()
        }

        // The offset is applied in the graphics layer, so dragging moves the content without a new
        // layout pass. Its measured height sizes the panel.
        Box(
            modifier = Modifier
                .graphicsLayer { translationX = anchoredState.offset }
                .onSizeChanged {
                    contentHeight.intValue = it.height
                }
        ) {
            content()
        }
    }
}

@Composable
fun SwipeRemoveItem(
    onRemove: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // The checked flag is owned here and passed back into SwipeBox, so a settled drag opens or
    // closes the row.
    var checked by remember { mutableStateOf(false) }
    SwipeBox(
        checked = checked,
        onCheckedChange = {
            checked = it
        },
        modifier = Modifier.fillMaxWidth(),
        bottomContent = {
            Surface(
                { checked = false; onRemove() },
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(start = 16.dp),
                shape = RoundedCornerShape(20),
                color = Color.Red,
                contentColor = Color.White,
            ) {}
        },
        content = { content() }
    )
}
