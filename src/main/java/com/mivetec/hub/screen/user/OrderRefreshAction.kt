/*
 * Reloads orders from page one, replacing the list instead of appending, unless a refresh or
 * load-more is already in progress. run() holds refreshingState true for the whole call and clears
 * it in a finally block. That way the flag drops even if loadOrderPage throws or the coroutine is
 * cancelled.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.mivetec.hub.log.AppLogUtils

internal class OrderRefreshAction(
    private val context: Context,
    private val orderListState: LazyListState,
    private val ordersState: MutableState<List<OrderItem>>,
    private val pageState: MutableState<Int>,
    private val hasMoreState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val errorTextState: MutableState<String?>
) {
    suspend fun run() {
        // Unlike load-more, neither a running initial load nor a false hasMoreState blocks a
        // refresh.
        if (refreshingState.value || loadingMoreState.value) {
            AppLogUtils.d(
                "MyOrdersScreen",
                "onRefresh skip: refreshing=${refreshingState.value} loadingMore=${loadingMoreState.value}"
            )
            return
        }
        // This is raised before loading so that the load-more guard sees it and skips while page
        // one is fetched.
        refreshingState.value = true
        AppLogUtils.d("MyOrdersScreen", "onRefresh triggered")
        try {
            loadOrderPage(
                context = context,
                orderListState = orderListState,
                ordersState = ordersState,
                pageState = pageState,
                hasMoreState = hasMoreState,
                loadingState = loadingState,
                loadingMoreState = loadingMoreState,
                refreshingState = refreshingState,
                errorTextState = errorTextState,
                targetPage = 1,
                append = false
            )
        } finally {
            // This runs on success, failure or cancellation alike, so refresh can never stay stuck
            // on.
            refreshingState.value = false
        }
    }
}
