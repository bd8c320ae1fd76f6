/*
 * Renders a looping three-slot cover-flow carousel: the previous, current and next items sit in
 * fixed slots, and each slot's position and scale follow one shared normalized offset. A
 * horizontal drag or an arrow click sets transitionTarget to 1 or -1, and animateFloatAsState
 * eases transition toward it, sliding the chosen neighbour into the centre. When transition nears
 * ±1, the LaunchedEffect moves currentIndex, reports the new item and snaps the target back to 0.
 * The new current item then appears in the centre slot exactly where its neighbour just was. The
 * committed flag covers that snap and blocks further commits until transition is back near 0.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.mivetec.hub.R
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Coverflow 轮播组件。
 * 中间项居中放大，左右侧露出并缩小，支持左右切换与动画过渡。
 *
 * @param items 数据项列表
 * @param modifier 修饰符
 * @param mainSizeRatio 中间项占容器宽度的比例（0~1）
 * @param sideScale 左右项的缩放比例
 * @param transitionDurationMs 切换动画时长（ms）
 * @param showArrows 是否显示左右箭头
 * @param onItemSelected 当主项变化时回调 (item, index)
 * @param content 渲染单项的可组合内容，参数为数据项与单项尺寸修饰符
 */
@Composable
fun <T> CoverFlowCarousel(
    items: List<T>,
    modifier: Modifier = Modifier,
    mainSizeRatio: Float = 0.55f,
    sideScale: Float = 0.72f,
    transitionDurationMs: Int = 280,
    showArrows: Boolean = true,
    onItemSelected: ((T, Int) -> Unit)? = null,
    content: @Composable BoxScope.(item: T, itemModifier: Modifier) -> Unit,
) {
    // Returning here draws nothing and creates no state; it also keeps the modulo arithmetic below
    // from dividing by zero.
    if (items.isEmpty()) return

    val density = LocalDensity.current
    var currentIndex by remember { mutableIntStateOf(0) }
    // 拖动过程中的像素偏移，用于跟手
    var dragOffsetPx by remember { mutableFloatStateOf(0f) }
    // 容器宽度，用于拖动阈值与尺寸计算
    var containerWidthPx by remember { mutableFloatStateOf(0f) }
    // 容器高度，用于计算单项高度
    var containerHeightPx by remember { mutableFloatStateOf(0f) }
    // 动画目标偏移（-1..1 归一化）
    var transitionTarget by remember { mutableFloatStateOf(0f) }
    // Set on commit and cleared once transition is back near 0; while set, the animation snaps
    // instead of tweening.
    var committed by remember { mutableStateOf(false) }

    val itemCount = items.size
    // Wraps a stale index when the list shrinks, e.g. index 5 with 3 items becomes 2.
    if (currentIndex >= itemCount) currentIndex %= itemCount
    // Neighbours wrap around the ends, so with 3 items and index 0 the previous item is 2 and the
    // next is 1.
    val prevIndex = (currentIndex - 1 + itemCount) % itemCount
    val nextIndex = (currentIndex + 1) % itemCount

    // Snap is chosen while committed, so the reset from ±1 to 0 after a commit jumps instead of
    // animating back across the screen.
    val transition by animateFloatAsState(
        targetValue = transitionTarget,
        animationSpec = if (committed) snap() else tween(durationMillis = transitionDurationMs),
        label = "carousel_transition",
    )

    // 主项宽度按比例计算，两侧项宽度为主项的一半
    val slotWidthPx = if (containerWidthPx > 0f) containerWidthPx * mainSizeRatio else 200f
    // Before the first size callback both dimensions fall back to 200 px. With a measured 1000 px
    // width and ratio 0.55, the main slot is 550 px, each side slot is 275 px and the rail is 1100
    // px.
    val slotHeightPx = if (containerHeightPx > 0f) containerHeightPx * 0.9f else 200f
    val sideGapPx = slotWidthPx * 0.5f
    val railWidthPx = slotWidthPx + sideGapPx * 2

    // 动画结束时提交并循环索引
    LaunchedEffect(transition) {
        // The tween only approaches 1, so the commit fires at 0.99. The backward commit uses the
        // looser -0.95 bound.
        if (transition >= 0.99f && !committed) {
            committed = true
            currentIndex = (currentIndex + 1) % itemCount
            transitionTarget = 0f
            onItemSelected?.invoke(items[currentIndex], currentIndex)
        } else if (transition <= -0.95f && !committed) {
            committed = true
            val prev = currentIndex - 1
            currentIndex = (prev + itemCount) % itemCount
            transitionTarget = 0f
            onItemSelected?.invoke(items[currentIndex], currentIndex)
        }
        // Not reached in the same run as a commit, because transition is still near ±1 there. The
        // next run, after the snap to 0, clears the flag so the next change tweens again.
        if (abs(transition) < 0.05f) committed = false
    }

    Box(modifier = modifier.clipToBounds()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged {
                    containerWidthPx = it.width.toFloat()
                    containerHeightPx = it.height.toFloat()
                }
                .pointerInput(itemCount, containerWidthPx) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            val threshold = if (containerWidthPx > 0f) containerWidthPx * 0.15f else 50f
                            val drag = dragOffsetPx
                            dragOffsetPx = 0f
                            when {
                                // A drag is negative when it moves left, and that brings in the
                                // next item. With a 1000 px container, a release has to cover more
                                // than 150 px; shorter drags only spring back through the offset
                                // reset.
                                drag < -threshold -> transitionTarget = 1f
                                drag > threshold -> transitionTarget = -1f
                            }
                        },
                        onDragCancel = { dragOffsetPx = 0f },
                        onHorizontalDrag = { _, dragAmount ->
                            dragOffsetPx += dragAmount
                        },
                    )
                },
        ) {
            // 跟手偏移（归一化），范围 -0.5..0.5
            val displayOffset = (if (committed) 0f else transition) - (if (slotWidthPx > 0f) dragOffsetPx / slotWidthPx else 0f).coerceIn(-0.5f, 0.5f)

            // 左侧项（缩小）
            CarouselSlot(
                indexOffset = -1f,
                displayOffset = displayOffset,
                slotScale = sideScale,
                slotWidthPx = sideGapPx,
                totalWidthPx = railWidthPx,
                containerWidthPx = containerWidthPx,
                density = density,
                modifier = Modifier.align(Alignment.Center),
            ) {
                // The side slot's box is only sideGapPx wide, but the content is sized to the full
                // main-slot dimensions and centred inside it.
                content(
                    items[prevIndex],
                    Modifier
                        .size(
                            width = with(density) { slotWidthPx.toDp() },
                            height = with(density) { slotHeightPx.toDp() },
                        ),
                )
            }

            // 主项（中间、放大）
            CarouselSlot(
                indexOffset = 0f,
                displayOffset = displayOffset,
                slotScale = 1f,
                slotWidthPx = slotWidthPx,
                totalWidthPx = railWidthPx,
                containerWidthPx = containerWidthPx,
                density = density,
                modifier = Modifier.align(Alignment.Center),
            ) {
                content(
                    items[currentIndex],
                    Modifier
                        .size(
                            width = with(density) { slotWidthPx.toDp() },
                            height = with(density) { slotHeightPx.toDp() },
                        ),
                )
            }

            // 右侧项（缩小）
            CarouselSlot(
                indexOffset = 1f,
                displayOffset = displayOffset,
                slotScale = sideScale,
                slotWidthPx = sideGapPx,
                totalWidthPx = railWidthPx,
                containerWidthPx = containerWidthPx,
                density = density,
                modifier = Modifier.align(Alignment.Center),
            ) {
                content(
                    items[nextIndex],
                    Modifier
                        .size(
                            width = with(density) { slotWidthPx.toDp() },
                            height = with(density) { slotHeightPx.toDp() },
                        ),
                )
            }
        }

        // 左右箭头
        if (showArrows) {
            // A click is ignored unless the target is near 0, so repeated taps during a running
            // transition cannot stack.
            CoverFlowArrow(
                left = true,
                modifier = Modifier.align(Alignment.CenterStart).padding(4.dp),
                onClick = {
                    if (abs(transitionTarget) < 0.01f) transitionTarget = -1f
                },
            )
            CoverFlowArrow(
                left = false,
                modifier = Modifier.align(Alignment.CenterEnd).padding(4.dp),
                onClick = {
                    if (abs(transitionTarget) < 0.01f) transitionTarget = 1f
                },
            )
        }
    }
}

/**
 * Places one slot at indexOffset − displayOffset slot units from the centre. As displayOffset goes
 * from 0 to 1, the right slot (+1) moves to 0 and the centre slot moves to −1.
 */
@Composable
private fun BoxScope.CarouselSlot(
    indexOffset: Float,
    displayOffset: Float,
    slotScale: Float,
    slotWidthPx: Float,
    totalWidthPx: Float,
    containerWidthPx: Float,
    density: androidx.compose.ui.unit.Density,
    modifier: Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val progress = indexOffset - displayOffset
    // Scaling interpolates only within half a slot of the centre. Outside that band the slot stays
    // at slotScale.
    val isActiveSlot = progress in -0.5f..0.5f
    // 位于中心时 scale=1，偏离中心时缩放至 slotScale
    val scale = if (!isActiveSlot) slotScale else slotScale + (1f - slotScale) * (1f - abs(progress) * 2f).coerceIn(0f, 1f)
    // With a 1000 px container, neighbours sit ±420 px from the centre. Before measurement, half
    // the rail width is used instead.
    val translationX = progress * (if (containerWidthPx > 0f) containerWidthPx * 0.42f else totalWidthPx * 0.5f)

    Box(
        modifier = modifier
            .width(with(density) { slotWidthPx.toDp() })
            .offset { IntOffset(translationX.roundToInt(), 0) }
            .scale(scale),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Both directions use the same right-pointing drawable; the left arrow is rotated 180° and gets
 * the "previous" description.
 */
@Composable
private fun BoxScope.CoverFlowArrow(
    left: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier.padding(horizontal = 8.dp, vertical = 24.dp),
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = stringResource(if (left) R.string.carousel_previous else R.string.carousel_next),
            modifier = if (left) Modifier.rotate(180f) else Modifier,
        )
    }
}
