/*
 * Starts the theme list at its first page by passing targetPage 1 and loadMore false to loadPage,
 * along with the caller's shared Compose state for the loading flags, hasMore, currentPage and
 * mineData.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The expression body returns whatever loadPage returns, and any change to currentPage or the
 * flags happens inside loadPage.
 */
internal suspend fun loadFirstPage(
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
    currentPage: MutableState<Int>
) = loadPage(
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
    targetPage = 1,
    loadMore = false
)
