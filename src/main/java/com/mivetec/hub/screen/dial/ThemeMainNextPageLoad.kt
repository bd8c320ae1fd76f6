/*
 * Requests the page after the current one by passing currentPage plus one and loadMore true to
 * loadPage, along with the same shared Compose state used for the first page.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun loadNextPage(
    currentPage: MutableState<Int>,
    logTag: String,
    pageSize: Int,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    viewModel: DialStoreViewModel,
    context: Context,
    deviceType: State<String>,
    mineData: MutableState<ThemeListItem>,
) {
    // currentPage is read before the call, so page 3 asks for page 4, and any advance of
    // currentPage is left to loadPage.
    val nextPage = currentPage.value + 1
    loadPage(
        logTag = logTag,
        pageSize = pageSize,
        isLoading = isLoading,
        isRefreshing = isRefreshing,
        isLoadingMore = isLoadingMore,
        hasMore = hasMore,
        viewModel = viewModel,
        context = context,
        deviceType = deviceType,
        mineData = mineData,
        currentPage = currentPage,
        targetPage = nextPage,
        loadMore = true
    )
}
