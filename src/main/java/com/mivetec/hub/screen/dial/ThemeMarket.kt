/*
 * Builds the watch-dial theme market screen from the section list and banner list in
 * DialStoreViewModel, loading the first page once when the screen is entered. From that section
 * list it picks three things: one section as the banner source, one as the hot section, and every
 * other non-empty section as a category. These appear in one vertically scrolling column: a banner
 * carousel, the hot carousel, the custom-dial entry and a grid of up to three dials for each
 * category. Banner taps either open an external URL or build a minimal DialData for openThemeInfo.
 * "View more" taps store a category id in themeViewModel and then navigate to THEME_LIST, with the
 * URL-encoded title as the only route argument.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import com.ixreno.core.LeManager
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.theme.LocalExtendedColors
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Tells whether a section is a "latest / new product" grid, so the banner fallback below can skip
 * it. The type is trimmed and lowercased, then checked against a fixed key set; failing that, the
 * trimmed categoryName is compared with three fixed names. Example: type " NEW " becomes "new" and
 * matches.
 */
private fun ThemeListResponseItem.isLatestOrNewProductGridSection(): Boolean {
    // Locale.ROOT keeps the lowercasing the same on every device locale, so a Turkish locale
    // cannot turn "I" into a dotless i and break the key match.
    val key = type.trim().lowercase(Locale.ROOT)
    if (key in setOf("latest", "newest", "new", "新品")) return true
    val name = categoryName.trim()
    // Only "latest" is compared ignoring case; the other two names must match exactly after
    // trimming.
    return name == "最新" || name == "新品" || name.equals("latest", ignoreCase = true)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThemeMarket(navController: NavController) {
    val ctx: Context = LocalContext.current
    val scrollState = rememberScrollState()
    // Read once, because remember has no key, so changes to the stored user after this point are
    // not seen. It falls back to 1 when no user is stored.
    val region = remember { UserStore.getUser(ctx)?.region ?: 1 }

    val dialStoreViewModel: DialStoreViewModel = viewModel()
    val themeViewModel: ThemeViewModel = viewModel()
    val deviceType by LeManager.data.deviceType.collectAsStateWithLifecycle()

    // 进入时只做一次首屏加载；失败时仅记录日志
    LaunchedEffect(Unit) {
        delay(200)
        runCatching {
            dialStoreViewModel.loadThemeMarketPaged(ctx, deviceType, 1, 20, false)
        }.getOrElse {
            AppLogUtils.e("ThemeMarket", "initial page load failed", it)
            emptyList<DialData>() to false
        }
    }

    // Every emission of these two flows recomposes the screen, and swiper, hot, banners and the
    // category list below are all derived again from them.
    val themeMarketList by dialStoreViewModel.themeMarketList.collectAsStateWithLifecycle()
    val themeBannersFromApi by dialStoreViewModel.themeBanners.collectAsStateWithLifecycle()

    /** 顶部轮播横幅优先来自 themeBanners；为空时用分组项兜底 */
    val swiperType = listOf("banner", "swiper", "carousel", "focus", "recommend", "top_banner", "header")
    // The first section whose trimmed, lowercased type is in swiperType is chosen. Otherwise the
    // first non-empty section that is neither "hot" nor a latest/new grid is chosen. Example:
    // types ["hot", "latest", "sport"], all non-empty, with no swiperType match, give "sport".
    val swiper = themeMarketList.firstOrNull { it.type.trim().lowercase(Locale.ROOT) in swiperType }
        ?: themeMarketList.firstOrNull {
            it.items.isNotEmpty() &&
                !it.type.equals("hot", ignoreCase = true) &&
                !it.isLatestOrNewProductGridSection()
        }
    // When no banner source exists, this list is empty, so the fallback banners are empty too and
    // the carousel is not drawn.
    val themeList = swiper?.items ?: emptyList()
    // Banners from the API always win. Otherwise each dial in the banner source becomes a native
    // watchface_detail banner. id is the numeric dialId, or 0 when it does not parse: "1024"
    // gives 1024, "a1" gives 0.
    val banners = if (themeBannersFromApi.isNotEmpty()) {
        themeBannersFromApi
    } else {
        themeList.map {
            ThemeMarketBanner(
                id = it.dialId.toIntOrNull() ?: 0,
                imageUrl = it.logo,
                jumpType = "native",
                nativeType = "watchface_detail",
                watchFaceId = it.dialId
            )
        }
    }
    // The hot section is found by an untrimmed, case-insensitive "hot" type. Otherwise it is the
    // first non-empty section that is not the banner source by reference. In the example above,
    // the "hot" section is picked.
    val hot = themeMarketList.find { it.type.equals("hot", ignoreCase = true) }
        ?: themeMarketList.firstOrNull { it !== swiper && it.items.isNotEmpty() }
    val hotListWatch = hot?.items ?: emptyList()
    val countDownload = hot?.downloadCounts ?: emptyMap()
    // This is -1 when there is no hot section, and that -1 is still passed to updateCateGoryId if
    // "view more" is tapped.
    val goodsDial = hot?.categoryId ?: -1
    val hotName = hot?.categoryName ?: ""

    // Kept as State and read through .value inside the category loop; each grid cell compares it
    // with its dialId to show the selected mark.
    val currentId = dialStoreViewModel.currentId.collectAsStateWithLifecycle()


    ColumnBackgroundDark(
        enableOuterScroll = false,
        navActive = "home",
        navController = navController,
    ) {
        CenterAlignedTopAppBar(
            title = { },
            navigationIcon = { BackButtonLight(navController, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)) },
            actions = {
                IconButton({
                    // The icon action goes straight to the THEME_MAIN route and does not depend on
                    // any market data.
                    navController.navigate("THEME_MAIN")
                }) {
                    Icon(painterResource(R.drawable.ic_my_theme), stringResource(R.string.dial_my_wallpaper), tint = Color.Unspecified)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                //顶部轮播
                ThemeMarketHeader(navController, banners) { banner ->
                    when (banner.jumpType.lowercase(Locale.ROOT)) {
                        "web" -> {
                            // A null or blank URL means the tap does nothing at all, with no
                            // toast.
                            val url = banner.webUrl
                            if (!url.isNullOrBlank()) {
                                // runCatching catches failures thrown by startActivity, such as
                                // ActivityNotFoundException when no app can view the URI. On
                                // failure the user sees the operation_failed toast.
                                runCatching {
                                    ctx.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(url)
                                        )
                                    )
                                }.onFailure {
                                    Toast.makeText(
                                        ctx,
                                        ctx.getString(R.string.operation_failed),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }

                        "native" -> {
                            val type = banner.nativeType
                            // Only the watchface_detail target is handled, compared ignoring case;
                            // any other nativeType, or a blank watchFaceId, is ignored.
                            if (type.equals("watchface_detail", ignoreCase = true)) {
                                val dialId = banner.watchFaceId
                                if (!dialId.isNullOrBlank()) {
                                    // Only the dial id and the banner's image URL are filled in;
                                    // every other constructor argument is an empty string or 0.
                                    openThemeInfo(
                                        navController,
                                        dialStoreViewModel,
                                        ctx,
                                        DialData(dialId, "", banner.imageUrl, "", 0, "", "", "", "", "", 0, "", "", "")
                                    )
                                }
                            }
                        }

                        else -> {}
                    }
                }
                // This is an empty map when there is no hot section, so the hot carousel gets no
                // offer entries.
                val hotItemOffers = hot?.itemOffers ?: emptyMap()
                //热门下载专区部分
                ThemeMarketHotSection(
                    navController,
                    hotName,
                    hotListWatch,
                    countDownload,
                    hotItemOffers,
                ) {
                    // The route carries only the title. The category id is handed over separately
                    // by storing it in themeViewModel just before navigating, so keep the two
                    // steps in this order.
                    themeViewModel.updateCateGoryId(goodsDial)
                    val title = hotName.ifBlank { ctx.getString(R.string.dial_hot_downloads) }
                    // Uri.encode escapes characters that would break the query string. For
                    // example, "Hot & New" becomes "Hot%20%26%20New" instead of ending the title
                    // at "&".
                    val enc = Uri.encode(title)
                    navController.navigate("THEME_LIST?title=$enc")
                }
                CustomDialEntrySection { navController.navigate("CUSTOM_DIAL") }
                // Sections are excluded by reference identity (!==), so only the exact objects
                // chosen as banner source and hot are removed. Empty sections are dropped here as
                // well.
                val categorySections = themeMarketList.filter {
                    it.items.isNotEmpty() && it !== swiper && it !== hot
                }
                categorySections.forEach {
                    //表盘分类部分
                    ThemeMarketCategorySection(
                        it,
                        region,
                        currentId.value,
                        {
                            // Inside this no-argument lambda, it is still the section from
                            // forEach, so each "view more" stores that section's own categoryId. A
                            // blank name falls back to the ai_online_dial string.
                            themeViewModel.updateCateGoryId(it.categoryId)
                            val title = it.categoryName.ifBlank { ctx.getString(R.string.ai_online_dial) }
                            val enc = Uri.encode(title)
                            navController.navigate("THEME_LIST?title=$enc")
                        }) { e -> openThemeInfo(navController, dialStoreViewModel, ctx, e) }
                }
            }
        }
    }
}

/**
 * 顶部说明文字 + 轮播。
 */
@Composable
private fun ThemeMarketHeader(
    navController: NavController,
    themeBanner: List<ThemeMarketBanner>,
    onBannerClick: (ThemeMarketBanner) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        ) {
            Text(
                text = stringResource(R.string.dial_market_desc),
                color = LocalExtendedColors.current.cardArrowIconColor,
                fontSize = MaterialTheme.typography.bodyMedium.fontSize,
            )
        }
        ThemeMarketBannerSection(navController, themeBanner, onBannerClick)
    }
}

/**
 * 顶部轮播区：[banners] 列表 + [HorizontalPager] 自动轮播。
 */
@Composable
private fun ThemeMarketBannerSection(
    navController: NavController,
    banners: List<ThemeMarketBanner>,
    onBannerClick: (ThemeMarketBanner) -> Unit,
) {
    // This returns before any pager state exists, so an empty list shows no carousel and starts no
    // timer.
    if (banners.isEmpty()) return
    val carouselPager = rememberPagerState(pageCount = { banners.size })

    // Keyed on the banner count, so the loop restarts only when the count changes, not when the
    // contents change at the same size. It wraps around with a modulo: with 3 banners on page 2,
    // next = 3 % 3 = 0. The loop ends when the effect leaves composition, which cancels it at
    // delay.
    LaunchedEffect(banners.size) {
        if (banners.size <= 1) return@LaunchedEffect
        while (true) {
            delay(3500)
            val next = (carouselPager.currentPage + 1) % banners.size
            carouselPager.animateScrollToPage(next)
        }
    }
    HorizontalPager(
        state = carouselPager,
        modifier = Modifier.fillMaxWidth(),
        pageSpacing = 8.dp,
    ) { index ->
        val d = banners[index]
        // Padding comes before clickable, so the 16 dp side margins do not react to taps. The clip
        // comes before clickable, so the tap ripple stays inside the rounded corners.
        AsyncImage(
            model = d.imageUrl,
            contentDescription = null,
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .aspectRatio(2.55f)
                .clip(RoundedCornerShape(14.dp))
                .clickable { onBannerClick(d) },
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * 热门下载：分组标题（为空时用「热门下载」）+ 表盘列表（[CarouselScreen]）。
 */
@Composable
private fun ThemeMarketHotSection(
    navController: NavController,
    hotName: String,
    showWatchDial: List<DialData>,
    countDownload: Map<String, Int>,
    itemOfferMap: Map<String, DialMarketOffer>,
    onViewMoreHot: () -> Unit,
) {
    // The title and its "view more" link are always drawn, even when the hot list is empty; only
    // the carousel below depends on the list.
    ThemeMarketSectionTitle(
        hotName.ifBlank { stringResource(R.string.dial_hot_downloads) },
        onViewMoreHot,
    )
    Spacer(Modifier.height(16.dp))
    // The carousel is skipped for an empty list, which leaves just the title and the 16 dp spacer.
    if (showWatchDial.isNotEmpty())
        CarouselScreen(
            navController,
            showWatchDial,
            countDownload,
            itemOfferMap,
            false,
        )
}

/**
 * 非 banner / 非 hot 的其它分组项：标题 + 最多 1 行 x 3 列（最多 3 个）表盘网格。
 */
@Composable
private fun ThemeMarketCategorySection(
    themeListItem: ThemeListResponseItem,
    region: Int,
    currentId: String,
    onViewMore: () -> Unit,
    onOpenInfo: (DialData) -> Unit,
) {
    // chunked(3).take(1) keeps only the first three dials. Seven items give [[a, b, c]], two items
    // give [[a, b]], and an empty list gives no row.
    val rows = themeListItem.items.chunked(3).take(1)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        ThemeMarketSectionTitle(themeListItem.categoryName, onViewMore)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            rows.forEach { rowItem ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    rowItem.forEach { watchDial ->
                        val itemOfferMap = themeListItem.itemOffers[watchDial.dialId] ?: DialMarketOffer()
                        ThemeMarketGridItem(watchDial, itemOfferMap, region, currentId, onOpenInfo, modifier = Modifier.weight(1f))
                    }
                    // Each missing cell is filled with a weighted spacer, so a row of two dials
                    // gets one spacer and each dial keeps a third of the width instead of
                    // stretching to half.
                    repeat(3 - rowItem.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * 表盘网格单格：预览图 + 名称 + [DialMarketOfferAction]。
 */
@Composable
private fun ThemeMarketGridItem(
    watchDial: DialData,
    itemOfferMap: DialMarketOffer,
    region: Int,
    currentId: String,
    onOpenInfo: (DialData) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // clickable is placed before the bottom padding, so the 3 dp gap under the image also
            // opens the dial. The 2-dp difference between the border radius and the clip radius is
            // left as written.
            AsyncImage(
                watchDial.logo, "",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .clickable {
                        onOpenInfo(watchDial)
                    }
                    .padding(bottom = 3.dp)
                    .fillMaxWidth()
                    .aspectRatio(1.86f)
                    .border(BorderStroke(1.dp, Color.White), RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            // The selected mark appears when currentId equals this dialId ignoring case; an empty
            // currentId matches only an empty dialId.
            if (currentId.equals(watchDial.dialId, ignoreCase = true)) {
                Icon(painterResource(R.drawable.con_icon_selected), null, modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(16.dp), tint = Color.Unspecified)
            }
        }
        // A null name falls back to dial_unknown_name; names that are too long are cut to one line
        // with an ellipsis.
        Text(watchDial.name ?: stringResource(R.string.dial_unknown_name), modifier = Modifier.fillMaxWidth(), color = LocalExtendedColors.current.cardArrowIconColor, fontSize = MaterialTheme.typography.bodySmall.fontSize, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1, minLines = 1)
        // The offer action calls the same onOpenInfo as the image, so both taps open the same
        // dial.
        DialMarketOfferAction(itemOfferMap, region, { onOpenInfo(watchDial) }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * 自定义表盘入口：图片 + 标题 + 说明，点击进入自定义表盘页。
 */
@Composable
private fun CustomDialEntrySection(onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Passing null for onViewMore hides the "view more" link, since this entry has no list to
        // expand.
        ThemeMarketSectionTitle(stringResource(R.string.dial_custom_title), null)
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.72f))
                .clickable(onClick = onClick)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Fixed size of 102×86 dp, with a weighted text column next to it taking the rest of
            // the row, so long texts are cut off instead of pushing the image aside.
            Image(
                painter = painterResource(R.drawable.img_custom_dial_entry),
                contentDescription = null,
                modifier = Modifier
                    .size(102.dp, 86.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(16.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = stringResource(R.string.dial_custom_entry_title),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.dial_custom_entry_desc),
                    color = LocalExtendedColors.current.cardArrowIconColor,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * 模块标题 + 渐变下划线 +「查看更多」（[onViewMore] 为空时不显示）。
 */
@Composable
private fun ThemeMarketSectionTitle(sectionTitle: String, onViewMore: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The title column takes half the row width, and the gradient underline fills that same
        // half. The underline fades from full primary color to fully transparent.
        Column(modifier = Modifier.fillMaxWidth(0.5f), verticalArrangement = Arrangement.Top) {
            Text(
                text = sectionTitle,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                fontWeight = FontWeight.Bold,
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = 0.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .height(3.dp)
                    .background(
                        Brush.horizontalGradient(
                            colors = listOf(
                                MaterialTheme.colorScheme.primary,
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.3f),
                                MaterialTheme.colorScheme.primary.copy(alpha = 0f),
                            ),
                        ),
                    ),
            )
        }
        // The "view more" link is drawn only when a callback is given, so the row then holds just
        // the title column.
        if (onViewMore != null) {
            Row(
                modifier = Modifier.clickable(onClick = onViewMore),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = stringResource(R.string.dial_view_more),
                    color = LocalExtendedColors.current.cardArrowIconColor,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                )
                Icon(painter = painterResource(R.drawable.ic_arrow_right_dub), stringResource(R.string.dial_next), modifier = Modifier.size(16.dp), tint = LocalExtendedColors.current.cardArrowIconColor)
            }
        }
    }
}
