/*
 * Shows dial entries as a horizontal carousel: the centered card is half the container width, and
 * a quarter of each neighbour shows on either side. One pager state drives everything. The
 * auto-scroll effect, the two overlaid arrow buttons and user swipes all move it, and each page
 * reads its distance from the current page to scale itself. Only the centered card responds to
 * taps and shows its name and download count, and the offer row below follows the current page.
 * Both the card tap and the offer action store the chosen dial in shared preferences and in the
 * view model before navigating to THEME_INFO, so the destination screen can read it.
 */
package com.mivetec.hub.screen.dial

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import com.mivetec.hub.R
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The list supplies the pages. downloadCounts and itemOffers are looked up by each item's dialId,
 * and a missing entry falls back to a count of 0 or to a default DialMarketOffer().
 */
@Composable
fun CarouselScreen(
    navController: NavController,
    list: List<DialData>,
    downloadCounts: Map<String, Int> = emptyMap(),
    itemOffers: Map<String, DialMarketOffer> = emptyMap(),
    autoScroll: Boolean = true,          // 自动轮播开关
    autoScrollInterval: Long = 3000L     // 滚动间隔（毫秒）
) {
    // Read once per composition lifetime, because remember has no keys. If there is no stored
    // user, 1 is used.
    val region = remember { UserStore.getUser(navController.context)?.region ?: 1 }

    // The page count is read from list.size through the lambda, so the pager follows the list's
    // current length.
    val pagerState = rememberPagerState(pageCount = { list.size })
    // Obtained from the nearest ViewModelStoreOwner, so it is shared with other screens that ask
    // for the same view model type under that owner.
    val dialViewModel: DialStoreViewModel = viewModel()
    val scope = rememberCoroutineScope()

    // ========= 自动轮播（左→右；到最后一页后回到第一页） =========
    LaunchedEffect(autoScroll, list.size) {
        // The effect is keyed on autoScroll and list.size, so changing either cancels the running
        // loop and starts a new one. A new autoScrollInterval alone is only picked up on such a
        // restart, because the block keeps the value it started with.
        if (!autoScroll || list.isEmpty()) return@LaunchedEffect
        // 初始延迟
        delay(autoScrollInterval)
        // The loop only ends when the effect is cancelled, either when the screen leaves
        // composition or when a key changes. The delay and scroll calls are the suspension points
        // where that cancellation takes effect.
        while(true) {
            if (list.isNotEmpty()) {
                // The modulo wraps the last page back to the first. With 4 items, page 3 gives (3
                // + 1) % 4 = 0.
                val nextPage = (pagerState.currentPage + 1) % list.size
                pagerState.animateScrollToPage(page = nextPage)
            }
            delay(autoScrollInterval)
        }
    }

    // 用 onSizeChanged 得到容器的像素宽高
    val density = LocalDensity.current
    // Both sizes start at 0 and are only set after the first measure pass, which triggers a
    // recomposition with real values.
    var boxWidthPx by remember { mutableFloatStateOf(0f) }
    var boxHeightPx by remember { mutableFloatStateOf(0f) }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clipToBounds()
                .onSizeChanged {
                    boxWidthPx = it.width.toFloat()
                    boxHeightPx = it.height.toFloat()
                },
        contentAlignment = Alignment.TopStart
    ) {
        // Nothing is drawn until the width is known, because every page size below is derived from
        // it. An empty list shows an empty box.
        if (list.isNotEmpty() && boxWidthPx > 0f) {

            val topReserve = 0.dp

            val pageSpacingDp = 0.dp
            // 中间卡片宽度为容器宽度的一半
            val visibleWidthPx = boxWidthPx * 0.5f

            // 前后卡“露出”的每边宽度 = (容器宽度 - 中间卡片宽度) / 2
            val sideRevealPx = boxWidthPx * 0.25f
            val expandEdge = 0.dp

            // 生成 Dp
            val pageSpacingPx = with(density){ pageSpacingDp.toPx() }
            // The page width and side padding are converted from pixels to Dp with the current
            // density, because the pager's size parameters take Dp.
            val pageWidthDp = with(density){ visibleWidthPx.toDp() }
            // For a 1080 px wide box, the page is 540 px and the padding is 270 px on each side.
            // Since 270 + 540 + 270 = 1080, the current page sits exactly in the middle.
            val edgePaddingDp = with(density){ sideRevealPx.toDp() }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(topReserve),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // 整行：Pager
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Keys use dialId and fall back to the index when dialId is null. The lazy
                    // pager layout rejects duplicate keys, so dialIds in the list must be
                    // distinct.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = edgePaddingDp - expandEdge),
                        pageSize = PageSize.Fixed(pageWidthDp),
                        pageSpacing = pageSpacingDp,
                        key = { idx -> list[idx].dialId ?: idx }
                    ) { index ->
                        val item = list[index]
                        // 按与当前页的距离缩放
                        val delta = pagerState.currentPage - index + pagerState.currentPageOffsetFraction
                        // delta is 0 for the settled current page and grows as a page moves away
                        // from center. Within half a page the scale falls linearly: delta 0 gives
                        // 1, and delta 0.25 gives 1 - 0.25 * 0.8 = 0.8. At 0.5 and beyond it stays
                        // at 0.6, so the curve has no jump.
                        val universeScaleX = if (kotlin.math.abs(delta) < 0.5f) 1f - kotlin.math.abs(delta) * 0.4f / 0.5f else 0.6f

                        Column(
                            modifier = Modifier
                                .width(pageWidthDp)             // 每项等宽
                                .scale(universeScaleX),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {

                            // 等比卡片
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(1.86f)
                                    .border(BorderStroke(1.dp, Color.White), RoundedCornerShape(16.dp))
                                    .clickable {
                                        // Only a card within half a page of center reacts, so
                                        // tapping a side card does nothing. The pending dial is
                                        // stored in both places before navigate is called.
                                        if (kotlin.math.abs(delta) < 0.5f && item != null) {
                                            SharedPreferencesUtils.setPendingDialInfo(navController.context, item)
                                            dialViewModel.setPendingInfo(item)
                                            navController.navigate("THEME_INFO")
                                        }
                                    },
                                shape = RoundedCornerShape(16.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                            ) {
                                Box {
                                    // The logo is loaded asynchronously and cropped to fill the
                                    // card's fixed 1.86 aspect ratio.
                                    AsyncImage(
                                        model = item?.logo,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                            }

                            // 当前项才显示名称/下载 Row，并用 Spacer 推到底部。
                            if (pagerState.currentPage == index) {
                                // 下压空隙
                                Spacer(Modifier.weight(1f, fill = false))

                                // 名称与下载信息
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 0.dp, vertical = 10.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Bottom
                                ) {
                                    // 左侧名称（占满可用宽度，可被省略）
                                    Text(
                                        text = item?.name ?: "",
                                        modifier = Modifier.weight(1f),
                                        color = LocalExtendedColors.current.cardArrowIconColor,
                                        fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )
                                    // 右侧下载信息（固定占位，不收缩）
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(
                                            painter = painterResource(id = R.drawable.ic_download_line),
                                            contentDescription = stringResource(R.string.dial_download),
                                            modifier = Modifier.size(16.dp),
                                            tint = LocalExtendedColors.current.cardArrowIconColor
                                        )
                                        // A dial with no entry in downloadCounts shows 0.
                                        Text(
                                            text = (downloadCounts[item?.dialId] ?: 0).toString(),
                                            color = LocalExtendedColors.current.cardArrowIconColor,
                                            fontSize = MaterialTheme.typography.bodyMedium.fontSize
                                        )
                                    }
                                }  // 文本下载Row结束
                            }  // 当前项判断结束
                        }  // 承载列结束
                    }  // Pager结束
                }  // Pager所在Row结束

                // 当前页的优惠操作
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Safe to index because this block only runs when the list is non-empty and
                    // the page is clamped to the last index of the current list.
                    val item = list[pagerState.currentPage.coerceAtMost(list.lastIndex)]
                    // Looked up for the clamped current item, so this row changes as the pager
                    // settles on each new page.
                    val offer = itemOffers[item.dialId] ?: DialMarketOffer()
                    // Its click follows the same path as tapping the centered card: store the
                    // pending dial in preferences and the view model, then navigate to THEME_INFO.
                    DialMarketOfferAction(
                        offer = offer,
                        region = region,
                        onClick = {
                            if (item != null) {
                                SharedPreferencesUtils.setPendingDialInfo(navController.context, item)
                                dialViewModel.setPendingInfo(item)
                                navController.navigate("THEME_INFO")
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }  // 整体的Column结束

            val arrowTopOffset = 30.dp
            // Box stacks its children, so this row is drawn over the pager. The 46 dp side insets
            // and the 30 dp top offset place the arrows beside the centered card.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 46.dp, top = arrowTopOffset, end = 46.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top // 顶部对齐
            ) {
                // 左按钮
                IconButton(
                    onClick = {
                        if (list.isNotEmpty()) {
                            // Adding list.size keeps the value non-negative, because Kotlin's %
                            // keeps the sign of a negative left side. With 5 items, page 0 gives
                            // (0 - 1 + 5) % 5 = 4, the last page.
                            val prevPage = (pagerState.currentPage - 1 + list.size) % list.size
                            // onClick is not a suspend context, so the animated scroll runs in the
                            // composition-bound scope, which is cancelled when the screen leaves
                            // composition.
                            scope.launch {
                                pagerState.animateScrollToPage(prevPage)
                            }
                        }
                    },
                    modifier = Modifier.size(48.dp).padding(top = 0.dp)
                ) {
                    // The same right-arrow drawable is reused here, turned 180 degrees to point
                    // left.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = stringResource(id = R.string.dial_previous),
                        modifier = Modifier.rotate(180f)
                    )
                }
                // 右按钮
                IconButton(
                    onClick = {
                        if (list.isNotEmpty()) {
                            // Wraps the same way as auto-scroll: the last page goes to page 0.
                            val nextPage = (pagerState.currentPage + 1) % list.size
                            scope.launch {
                                pagerState.animateScrollToPage(nextPage)
                            }
                        }
                    },
                    modifier = Modifier.size(48.dp).padding(top = 0.dp)
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = stringResource(id = R.string.dial_next)
                    )
                }
            }
        }  // if的结尾
    }  // Box的结尾
}

/**
 * Wraps an icon button with fixed padding. When left is true, the shared right-arrow drawable is
 * rotated 180 degrees and the previous label is used; otherwise the next label is used.
 */
@Composable
private fun CoverFlowArrow(left: Boolean, modifier: Modifier, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = modifier.padding(horizontal = 8.dp, vertical = 24.dp)) {
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_right),
            contentDescription = stringResource(id = if (left) R.string.dial_previous else R.string.dial_next),
            modifier = if (left) Modifier.rotate(180f) else Modifier
        )
    }
}
