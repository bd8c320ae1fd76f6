/*
 * Requests the next page of orders, with append set, only when no refresh, initial load or
 * load-more is running and more pages remain. run() reads the shared MutableState flags and logs
 * either why it skipped or which page it will ask for. It then passes all of that state to
 * loadOrderPage.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.mivetec.hub.log.AppLogUtils

internal class OrderLoadMoreAction(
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
        // A single busy flag is enough to block the call, so repeated scroll triggers during a
        // load start no second request. A false hasMoreState also stops it.
        if (refreshingState.value || loadingState.value || loadingMoreState.value || !hasMoreState.value) {
            AppLogUtils.d(
                "MyOrdersScreen",
                "onLoadMore skip: refreshing=${refreshingState.value} loading=${loadingState.value} loadingMore=${loadingMoreState.value} hasMore=${hasMoreState.value}"
            )
            return
        }
        AppLogUtils.d(
            "MyOrdersScreen",
            "onLoadMore triggered: currentPage=${pageState.value} nextPage=${pageState.value + 1} hasMore=${hasMoreState.value} loadingMore=${loadingMoreState.value}"
        )
        // For example, a pageState of 2 makes targetPage 3.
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
            targetPage = pageState.value + 1,
            append = true
        )
    }
}
