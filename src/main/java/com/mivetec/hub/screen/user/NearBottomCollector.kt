package com.mivetec.hub.screen.user

import androidx.compose.runtime.MutableState
import com.mivetec.hub.log.AppLogUtils
import kotlinx.coroutines.flow.FlowCollector

// Receives (total item count, last visible index) and logs when the list is within two items of its end.
internal class NearBottomCollector(
    private val pageState: MutableState<Int>,
    private val hasMoreState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val ordersState: MutableState<List<OrderItem>>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (total, lastVisible) = value
        // total > 0 skips an empty list; with total 10, indices 8 and 9 count as near the bottom.
        if (total > 0 && lastVisible >= total - 2) {
            // Only logs the paging state and changes none of it.
            AppLogUtils.d(
                "MyOrdersScreen",
                "nearBottom: lastVisible=$lastVisible total=$total page=${pageState.value} hasMore=${hasMoreState.value} loadingMore=${loadingMoreState.value} orders=${ordersState.value.size}"
            )
        }
    }
}
