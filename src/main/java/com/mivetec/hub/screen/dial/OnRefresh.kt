/*
 * Reloads the first page in replace mode, but only when no refresh or append is already running.
 * It sets the refreshing flag before calling loadPage with page 1 and append false. While that
 * flag is set, autoLoadMore skips its own appends.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.gson.Gson
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData

/**
 * 触发“下拉刷新”以重新加载第 1 页。
 *
 * 包含内容：
 * 1. 忽略重复触发：正在刷新或正在加载更多时不允许再次刷新。
 * 2. 写入日志：记录触发时的当前页码、hasMore、totalItems。
 * 3. 标记 isRefreshing=true 后调用 loadPage(page=1, append=false)。
 */
internal suspend fun onRefresh(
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
    // isLoading is not checked here, so a refresh may still start during an initial load.
    if (isRefreshingState.value || isLoadingMoreState.value) {
        AppLogUtils.d(
            pagingLogTag,
            "onRefresh blocked: isRefreshing=${isRefreshingState.value} isLoadingMore=${isLoadingMoreState.value} currentPage=${currentPageState.intValue}"
        )
        // A blocked call returns before the flag is touched, so a refresh already in progress
        // keeps its state.
        return
    }
    AppLogUtils.d(
        pagingLogTag,
        "onRefresh triggered: currentPage=${currentPageState.intValue} hasMore=${hasMoreState.value} totalItems=${itemsState.value.size}"
    )
    // The flag is set before loadPage is awaited, so a second refresh or an auto append that
    // arrives meanwhile sees it and backs off.
    isRefreshingState.value = true
    // Append false with page 1 asks loadPage to replace the current items instead of adding to
    // them.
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
        page = 1,
        append = false,
    )
}
