/*
 * Loads the next page automatically as the user scrolls near the end of a lazy list. It watches
 * the pair of last visible index and total item count. On each change it checks how close the user
 * is to the end and reads the paging flags. If every condition allows, it calls loadPage with the
 * following page and append set to true. The read-only State parameters are used for the checks,
 * and the mutable states are passed on unchanged to loadPage.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.google.gson.Gson
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 自动触发加载下一页。
 *
 * 包含内容：
 * 1. 采样当前最后一个可见 item 的 index 与 totalItemsCount。
 * 2. 在“接近底部 + 有更多数据 + 当前没有刷新/加载更多/加载中”的条件下自动调用 loadPage。
 */
internal suspend fun autoLoadMore(
    listState: LazyListState,
    hasMore: androidx.compose.runtime.State<Boolean>,
    isRefreshing: androidx.compose.runtime.State<Boolean>,
    isLoadingMore: androidx.compose.runtime.State<Boolean>,
    isLoading: androidx.compose.runtime.State<Boolean>,
    currentPage: androidx.compose.runtime.State<Int>,
    totalItems: androidx.compose.runtime.State<Int>,
    pagingLogTag: String,
    categoryId: Int,
    context: Context,
    isLoadingState: MutableState<Boolean>,
    currentPageState: MutableIntState,
    hasMoreState: MutableState<Boolean>,
    isLoadingMoreState: MutableState<Boolean>,
    deviceTypeState: State<String>,
    gson: Gson,
    itemsState: MutableState<List<DialData>>,
    offersState: MutableState<Map<String, DialMarketOffer>>,
    isRefreshingState: MutableState<Boolean>,
) {
    // Only layoutInfo is read inside this block, so a new value is emitted only on scroll or
    // layout changes. A change to hasMore or a loading flag alone does not re-run the check until
    // the pair below changes.
    snapshotFlow {
        val layoutInfo = listState.layoutInfo
        // An empty visible list gives -1, and that can never count as near the end.
        val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        lastVisible to layoutInfo.totalItemsCount
    }.distinctUntilChanged().collect { (lastVisibleIndex, totalCount) ->
        val visibleItemCount = listState.layoutInfo.visibleItemsInfo.size.coerceAtLeast(1)
        // The buffer is at least 3 and grows with the window size. For example, 5 visible items
        // give max(3, 6) = 6.
        val preloadBuffer = maxOf(3, visibleItemCount + 1)
        // With 40 items and a buffer of 6, loading triggers once the last visible index is 34 or
        // higher. A count of 0 never triggers, so an empty list relies on some other load.
        val nearEnd = totalCount > 0 && lastVisibleIndex >= totalCount - preloadBuffer
        // The flags are sampled at the moment of the scroll event, not observed, so each one
        // reflects state at collection time.
        val canLoadMore = hasMore.value
        val refreshing = isRefreshing.value
        val loadingMore = isLoadingMore.value
        val initialLoading = isLoading.value

        // Any active refresh, append or initial load blocks this append, which keeps page requests
        // from overlapping.
        if (!nearEnd || !canLoadMore || refreshing || loadingMore || initialLoading) {
            AppLogUtils.d(
                pagingLogTag,
                "auto loadMore skip: nearEnd=$nearEnd hasMore=$canLoadMore isRefreshing=$refreshing isLoadingMore=$loadingMore isLoading=$initialLoading lastVisibleIndex=$lastVisibleIndex totalCount=$totalCount visibleCount=$visibleItemCount preloadBuffer=$preloadBuffer"
            )
            return@collect
        }

        // The request is always current page + 1, so after page 2 has loaded, page 3 is requested.
        val nextPage = currentPage.value + 1
        AppLogUtils.d(
            pagingLogTag,
            "auto loadMore trigger: nextPage=$nextPage currentPage=${currentPage.value} lastVisibleIndex=$lastVisibleIndex totalCount=$totalCount visibleCount=$visibleItemCount preloadBuffer=$preloadBuffer totalItems=${totalItems.value}"
        )
        // loadPage is awaited inside collect, so this collector cannot start a second append until
        // the call returns.
        loadPage(
            pagingLogTag = pagingLogTag,
            categoryId = categoryId,
            context = context,
            isLoadingState = isLoadingState,
            currentPageState = currentPageState,
            hasMoreState = hasMoreState,
            isLoadingMoreState = isLoadingMoreState,
            deviceTypeState = deviceTypeState,
            gson = gson,
            itemsState = itemsState,
            offersState = offersState,
            isRefreshingState = isRefreshingState,
            page = nextPage,
            append = true,
        )
    }
}
