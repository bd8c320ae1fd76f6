/*
 * Loads the next page of dial items for a category by passing the screen's shared Compose states
 * to loadPage. A guard runs first. If a refresh or load-more is already flagged, or hasMore is
 * false, it logs the blocked state and returns. Otherwise it logs the trigger and calls loadPage
 * with the same state holders, page set to currentPage + 1 and append set to true.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.gson.Gson
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData

internal suspend fun themeListLoadMore(
    pagingLogTag: String,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    currentPage: MutableIntState,
    items: MutableState<List<DialData>>,
    categoryId: Int,
    context: Context,
    isLoading: MutableState<Boolean>,
    deviceType: State<String>,
    gsonPretty: Gson,
    itemOffers: MutableState<Map<String, DialMarketOffer>>
) {
        // Any one of the three flags is enough to skip the request. The log records every flag so
        // that a missed page can be traced.
        if (isRefreshing.value || isLoadingMore.value || !hasMore.value) {
            AppLogUtils.d(
                pagingLogTag,
                "onLoadMore blocked: isRefreshing=${isRefreshing.value} " +
                    "isLoadingMore=${isLoadingMore.value} hasMore=${hasMore.value} " +
                    "currentPage=${currentPage.intValue} " +
                    "totalItems=${items.value.size}"
            )
            return@themeListLoadMore
        }
        AppLogUtils.d(
            pagingLogTag,
            "onLoadMore triggered: nextPage=${currentPage.intValue + 1} " +
                "currentPage=${currentPage.intValue} totalItems=${items.value.size}"
        )
        // The page number is computed here and currentPage is not changed by this function. For
        // example, with currentPage at 3 the call asks for page 4. Passing append = true marks the
        // call as a continuation of the current list rather than a first load.
        loadPage(
            pagingLogTag = pagingLogTag,
            categoryId = categoryId,
            context = context,
            isLoadingState = isLoading,
            currentPageState = currentPage,
            hasMoreState = hasMore,
            isLoadingMoreState = isLoadingMore,
            deviceTypeState = deviceType,
            gson = gsonPretty,
            itemsState = items,
            offersState = itemOffers,
            isRefreshingState = isRefreshing,
            page = currentPage.intValue + 1,
            append = true
        )
}
