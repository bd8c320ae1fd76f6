/*
 * Refreshes the view model with false, then tells the paged dial list to reload.
 */
package com.mivetec.hub.screen.dial

import androidx.paging.compose.LazyPagingItems
import com.mivetec.hub.model.cloud.DialData

private suspend fun refreshDialStore(
    viewModel: DialStoreViewModel,
    pagingItems: LazyPagingItems<DialData>
) {
    viewModel.refresh(false)
    pagingItems.refresh()
}
