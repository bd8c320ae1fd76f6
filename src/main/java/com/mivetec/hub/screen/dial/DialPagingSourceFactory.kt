/*
 * Supplies a new DialPagingSource for the fixed device type on each invocation, serving as the
 * paging source factory function.
 */
package com.mivetec.hub.screen.dial

import androidx.paging.PagingSource
import com.mivetec.hub.model.cloud.DialData

class DialPagingSourceFactory(
    private val deviceType: String
) : () -> PagingSource<Int, DialData> {
    override fun invoke(): PagingSource<Int, DialData> {
        return DialPagingSource(deviceType)
    }
}
