/*
 * Runs bindDeviceInternal for one device while holding LeManager.commandMutex, so it cannot
 * overlap other work guarded by that lock.
 */
package com.mivetec.core

import com.ixreno.core.LeManager
import com.mivetec.core.model.DeviceWrapper
import kotlinx.coroutines.sync.withLock

internal object BindDeviceContinuation1 {

    internal suspend fun run(deviceWrapper: DeviceWrapper) =
        LeManager.commandMutex.withLock {
            LeManager.bindDeviceInternal(deviceWrapper)
        }
}
