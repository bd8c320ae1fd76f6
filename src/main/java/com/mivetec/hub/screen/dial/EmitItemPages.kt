/*
 * Builds a new paged dial-list flow for the device type that is current at call time and forwards
 * all of its pages to the given collector.
 */
package com.mivetec.hub.screen.dial

import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.ixreno.core.LeManager
import com.mivetec.hub.model.cloud.DialData
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * 按当前设备类型重新创建 Pager 数据流
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun DialStoreViewModel.emitItemPages(
        collector: FlowCollector<PagingData<DialData>>,
        it: Long
) {
    // The type is read only once here, so a later device change takes effect only when this
    // function runs again.
    val deviceType = LeManager.data.deviceType.value
    val mainPager = Pager(
            config =pagingConfig,
            pagingSourceFactory = DialPagingSourceFactory(deviceType)
    ).flow
        .cachedIn(viewModelScope)
    collector.emitAll(mainPager)
}
