/*
 * Shows the user's own themes for the connected device as a three-column grid with three tabs
 * (recently installed, liked, purchased) and pull-to-refresh paging. The screen holds a single
 * ThemeListItem in mineData, and every tab filters that one list by its own dialId set, so
 * switching tabs never triggers a request. The initial load, refresh and load-more all go through
 * loadPage, which shares the isLoading, isRefreshing, isLoadingMore, hasMore and currentPage
 * states with the screen. These flags keep only one request running at a time, and loadPage either
 * replaces mineData (page 1) or merges the next page into it.
 */
package com.mivetec.hub.screen.dial

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import com.ixreno.core.LeManager
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.PagingDebug
import com.mivetec.hub.ui.conpenont.PagingList
import com.mivetec.hub.ui.theme.LocalExtendedColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 我的主题列表：
 * 头部 Tab（最近安装/点赞/购买）+ 3列网格。
 */
@Composable
fun ThemeMain(
    navController: NavController
) {
    // All paging state is remembered in this composable and passed to loadPage as MutableState, so
    // loadPage's writes drive recomposition here directly; pageSize is fixed at 20 items per
    // request.
    val context = LocalContext.current
    val density = LocalDensity.current
    val viewModel: DialStoreViewModel = viewModel()
    // Both the State object and its delegated value are kept: the value keys the LaunchedEffect,
    // while loadPage receives the State and reads the project code at call time.
    val deviceTypeState = LeManager.data.deviceType.collectAsStateWithLifecycle()
    val deviceType by deviceTypeState
    val deviceDialId = LeManager.data.deviceState.collectAsState().value.dialId
    val setDialState by viewModel.setDialState.collectAsState()
    val scope = rememberCoroutineScope()
    val mineData = remember { mutableStateOf(ThemeListItem()) }
    val currentTab = remember { mutableStateOf(ThemeMainTab.INSTALLED) }
    val currentPage = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val pageSize = 20
    val logTag = "ThemeMainDebug"

    // Sizes are given in dp and converted to sp, so the text does not scale with the user's font
    // size setting.
    val titleFontSize = with(density) { 18.dp.toSp() }
    val tabTextSize = with(density) { 14.dp.toSp() }
    val cardTextSize = with(density) { 13.dp.toSp() }

    // The empty handler swallows back presses only while a dial is being set on the device, which
    // keeps the user on this screen until that operation finishes.
    BackHandler(enabled = setDialState.isUpdating) {}

    // Keyed on deviceType, so a device type change cancels any running effect and reloads page 1;
    // a blank type means there is nothing to query yet, so nothing is loaded.
    LaunchedEffect(deviceType) {
        if (deviceType.isBlank()) {
            AppLogUtils.w(logTag, "skip load: deviceType is blank")
            return@LaunchedEffect
        }
        AppLogUtils.d(logTag, "initial/reload with projectCode=$deviceType")
        // Waits for any running refresh or load-more to finish so this reload is not skipped.
        snapshotFlow { isLoading.value }.first { !it }
        // targetPage 1 with loadMore false replaces mineData instead of appending to it.
        loadPage(
            logTag = logTag,
            pageSize = pageSize,
            isLoading = isLoading,
            isRefreshing = isRefreshing,
            isLoadingMore = isLoadingMore,
            hasMore = hasMore,
            viewModel = viewModel,
            context = context,
            deviceType = deviceTypeState,
            mineData = mineData,
            currentPage = currentPage,
            targetPage = 1,
            loadMore = false
        )
    }

    // The dialog appears once the set-dial operation has a result; anything other than
    // SetDialState.Success is shown as a failure, and dismissing it asks the view model to hide
    // the sheet.
    if (setDialState.hasResult()) {
        ResultDialog(
            result = setDialState is SetDialState.Success,
            onDismiss = { viewModel.tryHideSheet() }
        )
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        ColumnBackgroundDark(
            enableOuterScroll = false,
            navActive = "home",
            navController = navController
        ) {
            CenterAlignedTopAppBar(
                title = {},
                navigationIcon = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        BackButtonLight(
                            navController = navController,
                            tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                        )
                        Text(
                            text = stringResource(R.string.dial_my_wallpaper),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = titleFontSize
                        )
                    }
                },
                actions = {},
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )

            // Recomputed on every recomposition from already loaded items; a tab whose ids point
            // at items on pages not yet fetched shows fewer cards until load-more brings them in.
            val renderData = when (currentTab.value) {
                ThemeMainTab.INSTALLED -> mineData.value.items.filterByDialIds(mineData.value.historyDialIds)
                ThemeMainTab.FAVORITE -> mineData.value.items.filterByDialIds(mineData.value.favoriteDialIds)
                ThemeMainTab.PURCHASED -> mineData.value.items.filterByDialIds(mineData.value.purchasedDialIds)
            }

            // The three chips share currentTab and split the row width equally through their
            // weight(1f).
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                TabChip(
                    currentTab = currentTab,
                    textSize = tabTextSize,
                    targetTab = ThemeMainTab.INSTALLED,
                    label = stringResource(R.string.dial_history_installed)
                )
                TabChip(
                    currentTab = currentTab,
                    textSize = tabTextSize,
                    targetTab = ThemeMainTab.FAVORITE,
                    label = stringResource(R.string.dial_like)
                )
                TabChip(
                    currentTab = currentTab,
                    textSize = tabTextSize,
                    targetTab = ThemeMainTab.PURCHASED,
                    label = stringResource(R.string.dial_purchased)
                )
            }

            // Groups the filtered items into rows of three for the lazy list. The row key joins
            // the dialIds, for example "12|15|20", so a row keeps its identity while its contents
            // stay the same. The last row can hold one or two items.
            val rows = renderData.chunked(3).map { chunk ->
                ThemeGridRow(
                    rowKey = chunk.joinToString("|") { it.dialId },
                    items = chunk
                )
            }

            PagingList(
                items = rows,
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f, true),
                listState = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    end = 16.dp,
                    bottom = 80.dp
                ),
                isRefreshing = isRefreshing.value,
                onRefresh = {
                    scope.launch {
                        // A refresh reloads page 1 and replaces the merged data, dropping pages
                        // appended earlier; loadPage ignores it while another load is running.
                        loadPage(
                            logTag = logTag,
                            pageSize = pageSize,
                            isLoading = isLoading,
                            isRefreshing = isRefreshing,
                            isLoadingMore = isLoadingMore,
                            hasMore = hasMore,
                            viewModel = viewModel,
                            context = context,
                            deviceType = deviceTypeState,
                            mineData = mineData,
                            currentPage = currentPage,
                            targetPage = 1,
                            loadMore = false
                        )
                    }
                },
                isLoadingMore = isLoadingMore.value,
                hasMore = hasMore.value,
                onLoadMore = {
                    scope.launch {
                        // The next page number is read when the callback fires, so it follows the
                        // last successful load. Duplicates, a running load and an exhausted list
                        // are all filtered out inside loadPage.
                        loadPage(
                            logTag = logTag,
                            pageSize = pageSize,
                            isLoading = isLoading,
                            isRefreshing = isRefreshing,
                            isLoadingMore = isLoadingMore,
                            hasMore = hasMore,
                            viewModel = viewModel,
                            context = context,
                            deviceType = deviceTypeState,
                            mineData = mineData,
                            currentPage = currentPage,
                            targetPage = currentPage.value + 1,
                            loadMore = true
                        )
                    }
                }
            ) { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // key(item.dialId) ties each card's composition to its dial, not to its
                    // position in the row.
                    row.items.forEach { item ->
                        key(item.dialId) {
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp, horizontal = 0.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Box(modifier = Modifier.fillMaxWidth()) {
                                    // The click handler comes before padding in the modifier
                                    // chain, so the tappable area includes the bottom padding; a
                                    // tap opens the theme detail via openThemeInfo.
                                    AsyncImage(
                                        model = item.logo,
                                        contentDescription = "",
                                        modifier = Modifier
                                            .align(Alignment.TopStart)
                                            .clickable { openThemeInfo(navController, viewModel, context, item) }
                                            .padding(bottom = 6.dp)
                                            .fillMaxWidth()
                                            .aspectRatio(1.86f)
                                            .border(
                                                BorderStroke(1.dp, Color.White),
                                                RoundedCornerShape(8.dp)
                                            )
                                            .clip(RoundedCornerShape(12.dp)),
                                        contentScale = ContentScale.Crop
                                    )
                                    // Marks the dial currently active on the device. The
                                    // comparison is on exact string form with no normalizeDialId,
                                    // so an item id such as "105.0" does not match a device id
                                    // that prints as "105".
                                    if (deviceDialId.toString() == item.dialId) {
                                        Icon(
                                            painter = painterResource(R.drawable.con_icon_selected),
                                            contentDescription = null,
                                            modifier = Modifier
                                                .align(Alignment.TopEnd)
                                                .size(16.dp),
                                            tint = Color.Unspecified
                                        )
                                    }
                                }
                                // A blank name falls back to a localized placeholder, and long
                                // names are cut to one line with an ellipsis.
                                Text(
                                    text = item.name.ifBlank { stringResource(R.string.dial_unknown_name) },
                                    modifier = Modifier.fillMaxWidth(),
                                    color = LocalExtendedColors.current.cardArrowIconColor,
                                    fontSize = cardTextSize,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                    // Pads a short last row with empty weighted spacers so each card keeps one
                    // third of the width; with 2 items one spacer is added, with 1 item two.
                    repeat(3 - row.items.size) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Turns numeric ids into a plain integer form. " 12.0 " parses to 12.0, a whole number, and
 * becomes "12"; "12.5" is not whole and stays as the trimmed "12.5". Text that does not parse
 * falls back to the untrimmed text before the first dot, so "ab.c" becomes "ab".
 */
private fun String.normalizeDialId(): String {
    return this.trim().toDoubleOrNull()
        ?.let { if (it % 1.0 == 0.0) it.toInt().toString() else this.trim() }
        ?: this.substringBefore('.')
}

/**
 * Keeps items whose id is in the set either as-is or in normalized form, so the set entry "12"
 * matches the item id "12.0". The reverse (set "12.0", item "12") does not match.
 */
private fun List<DialData>.filterByDialIds(
    ids: Set<String>
): List<DialData> {
    return filter { item ->
        ids.contains(item.dialId) || ids.contains(item.dialId.normalizeDialId())
    }
}

/**
 * Writes straight into the shared currentTab state on click; the selected chip is drawn in blue
 * and the others in dark grey.
 */
@Composable
private fun RowScope.TabChip(
    currentTab: MutableState<ThemeMainTab>,
    textSize: TextUnit,
    targetTab: ThemeMainTab,
    label: String
) {
    // Selection is derived from the shared state on each recomposition, so exactly the chip
    // matching currentTab is highlighted.
    val selected = currentTab.value == targetTab
    val shape = RoundedCornerShape(10.dp)
    Surface(
        modifier = Modifier
            .weight(1f)
            .clickable { currentTab.value = targetTab },
        shape = shape,
        color = if (selected) Color(0xFF2D6FDB) else Color(0xFF1B1E24)
    ) {
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = Color.White,
            fontSize = textSize,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Loads one page of the user's themes and writes the outcome into the passed-in states. With
 * loadMore false it replaces mineData; with loadMore true it merges the page in, skipping
 * duplicates. Only one call runs at a time, and every caller must be ready for it to return
 * without doing anything.
 */
internal suspend fun loadPage(
    logTag: String,
    pageSize: Int,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    viewModel: DialStoreViewModel,
    context: android.content.Context,
    deviceType: State<String>,
    mineData: MutableState<ThemeListItem>,
    currentPage: MutableState<Int>,
    targetPage: Int,
    loadMore: Boolean
) {
    // 刷新/加载中防抖：分页请求中的重复触发直接忽略。
    if (loadMore) {
        // isLoading covers both kinds of request, so a load-more is dropped while a refresh or
        // another load-more is running, and also once hasMore is false.
        if (isLoading.value || isRefreshing.value || isLoadingMore.value || !hasMore.value) return
        isLoadingMore.value = true
    } else {
        // A refresh is not blocked by hasMore, so pulling to refresh can restart paging after the
        // end was reached or after a failure.
        if (isLoading.value || isRefreshing.value) return
        isRefreshing.value = true
    }
    // Set for both modes; ThemeMain's initial effect waits for this to become false before it
    // calls loadPage itself.
    isLoading.value = true
    try {
        // runCatching also catches coroutine cancellation, which is why onFailure rethrows
        // CancellationException instead of treating it as a failed request.
        runCatching {
            viewModel.loadThemeMarketMain(
                context = context,
                projectCode = deviceType.value,
                page = targetPage,
                pageSize = pageSize
            )
        }.onSuccess { newData ->
            val newPageItems = newData.items.size
            PagingDebug.logServerCheck(
                tag = logTag,
                page = targetPage,
                append = loadMore,
                serverItemCount = newPageItems,
                hasServerData = newPageItems > 0
            )
            // For a refresh every fetched item counts as appended; only the merge branch lowers
            // this number.
            var appendedSize = newPageItems
            val mergedData = if (loadMore) {
                // 分页归并时按 dialId 去重，避免相同主题重复展示。
                val existing = HashSet(mineData.value.items.map { it.dialId })
                val appended = newData.items.filter { existing.add(it.dialId) }
                appendedSize = appended.size
                PagingDebug.logDuplicateCheck(
                    tag = logTag,
                    fetched = newData.items.size,
                    uniqueAdded = appended.size,
                    duplicateSkipped = newData.items.size - appended.size,
                    page = targetPage,
                    append = true
                )
                // The id sets are unions across pages, so a tab can list ids whose items are not
                // loaded yet. The total and page fields are taken from the newest response.
                ThemeListItem(
                    items = mineData.value.items + appended,
                    downloadCounts = mineData.value.downloadCounts + newData.downloadCounts,
                    historyDialIds = mineData.value.historyDialIds + newData.historyDialIds,
                    favoriteDialIds = mineData.value.favoriteDialIds + newData.favoriteDialIds,
                    purchasedDialIds = mineData.value.purchasedDialIds + newData.purchasedDialIds,
                    total = newData.total,
                    page = newData.page,
                    page_size = newData.page_size,
                    total_pages = newData.total_pages
                )
            } else {
                // The first page replaces everything, including the id sets built up from earlier
                // pages.
                newData
            }
            // currentPage only advances on success, so a failed load-more retries the same page
            // number later.
            mineData.value = mergedData
            currentPage.value = targetPage
            // A load-more that returns no items, or only duplicates, ends paging at once.
            // Otherwise total_pages decides when present: page 3 of 3 gives false. Without it, a
            // full page decides: 20 items with pageSize 20 gives true, 15 gives false.
            hasMore.value = if (loadMore) {
                // 加载更多成功时，优先按服务端 total_pages 判断；缺失时再退化到 pageSize 判断。
                newPageItems > 0 && appendedSize > 0 &&
                    if (newData.total_pages > 0) targetPage < newData.total_pages else newPageItems >= pageSize
            } else {
                // 首次加载：total_pages 有效则按总页数判断；否则按当前页条数判断。
                when {
                    // For example, page 1 with total_pages 5 gives true; with total_pages 0 and 20
                    // of 20 items it also gives true.
                    newData.total_pages > 0 -> targetPage < newData.total_pages
                    else -> newPageItems >= pageSize
                }
            }
            PagingDebug.logUiSnapshot(
                tag = logTag,
                items = mineData.value.items,
                idSelector = { it.dialId },
                page = targetPage,
                append = loadMore
            )
            AppLogUtils.d(
                logTag,
                "loadPage done: page=$targetPage append=$loadMore hasMore=${hasMore.value} loaded=${mineData.value.items.size} " +
                    "history=${mineData.value.historyDialIds.size} favorite=${mineData.value.favoriteDialIds.size} purchased=${mineData.value.purchasedDialIds.size} " +
                    "projectCode=${deviceType.value}"
            )
        }.onFailure { e ->
            if (e is CancellationException) throw e
            AppLogUtils.e(logTag, "loadPage request failed: page=$targetPage", e)
            // A failed request leaves the data and page number unchanged and stops load-more until
            // a later refresh succeeds and recomputes hasMore.
            hasMore.value = false
        }
    } finally {
        // Runs on success, failure and cancellation alike, so the flags never stay set and block
        // every later load.
        isLoading.value = false
        if (loadMore) {
            isLoadingMore.value = false
        } else {
            isRefreshing.value = false
        }
    }
}
