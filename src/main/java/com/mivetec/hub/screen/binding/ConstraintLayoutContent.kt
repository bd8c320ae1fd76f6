/*
 * Builds a device row inside a ConstraintLayout: the name sits just above a mid-height guideline,
 * the address sits just below it, and a dial preview box is pinned to the left edge and centred
 * vertically. On each composition it marks the content as present and rebuilds references from a
 * reset scope. It then schedules layoutEffect with the scope, the start and end states and the
 * channel, to run after composition succeeds.
 */
package com.mivetec.hub.screen.binding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.mivetec.core.model.DeviceWrapper
import com.mivetec.hub.screen.HubPreview
import kotlinx.coroutines.channels.Channel

class ConstraintLayoutContent(
    private val contentTracker: MutableState<Unit?>,
    private val compositionSource: Ref<CompositionSource?>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Array<ConstrainedLayoutReference>>,
    private val start: MutableState<Any?>,
    private val end: MutableState<Any?>,
    private val device: DeviceWrapper,
    private val logoDelegate: MutableState<Any?>
) {
    @Composable
    fun Content() {
        // Set on every composition, so whatever reads this state can see that the content has run.
        contentTracker.value = Unit
        // Only an Unknown source becomes Content; any other value is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears references and helpers from the previous pass, so createRefs hands out a fresh
        // set instead of adding more on each recomposition.
        scope.reset()
        with(scope) {
            // 0.5f places the guideline at half the parent's height.
            val guideline = scope.createGuidelineFromTop(0.5f)
            // The first reference is allocated but not attached to any child
            val (topRef, addressRef, nameRef, logoRef) = scope.createRefs()

            // 设备名称
            Text(
                text = device.deviceName,
                modifier = Modifier.constrainAs(nameRef) {
                    bottom.linkTo(guideline)
                },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )

            // 设备地址
            Text(
                text = device.address,
                modifier = Modifier.constrainAs(addressRef) {
                    top.linkTo(guideline)
                },
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )

            Box(
                modifier = Modifier
                    .size(70.dp, 53.5.dp)
                    .constrainAs(logoRef) {
                        centerVerticallyTo(parent)
                        // Inside this lambda, start resolves to the constrain scope's anchor, not
                        // to the class's start state.
                        start.linkTo(parent.start)
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // The preview callback stores its value in logoDelegate, so the latest value stays
                // available outside this composable.
                HubPreview(
                    dialType = device.deviceType,
                    dialId = device.dialId,
                    dialName = device.imageId.toString(),
                    preview = { logoDelegate.value = it }
                )
            }
        }
        SideEffect(
            layoutEffect(
                scope,
                start,
                end,
                channel
            )
        )
    }
}
