/*
 * Updates an OtaMonitor's start position and limit together while holding its mutex, then logs
 * both values.
 */
package com.mivetec.core.usecase

import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class UpdatePositionLambda(private val monitor:OtaMonitor, private val startPosition:Int, private val dataLen:Int){
    suspend operator fun invoke() = monitor.mutex.withLock {
        monitor.mStartPosition = startPosition
        // The limit is derived from the stored start, so start 100 with length 20 gives 120.
        monitor.currentLimit = monitor.mStartPosition + dataLen
        Timber.tag("TAG").d("开始位置 : $startPosition")
        Timber.tag("TAG").d("数据长度 : $dataLen")
        Timber.tag("TAG").e("结束位置 : ${monitor.currentLimit}")
    }
}
