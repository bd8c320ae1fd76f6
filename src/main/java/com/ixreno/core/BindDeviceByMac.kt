/*
 * Binds a device known only by its MAC address while holding LeManager.commandMutex, so it never
 * runs at the same time as other code that takes that lock. It checks the Bluetooth environment,
 * starts a scan for the address, and polls the scan results once a second until that address shows
 * up. It then passes the found device to LeManager.bindDeviceInternal and returns that result. The
 * finally block stops the scan on every exit path.
 */
package com.ixreno.core

import com.mivetec.core.exception.BluetoothEnvironmentException
import com.mivetec.core.model.DeviceWrapper
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import timber.log.Timber
import java.util.concurrent.TimeoutException

/**
 * MAC 地址绑定设备
 * 
 * 使用扫描 + bindDeviceInternal 方案
 */
suspend fun bindDeviceByMac(macAddress: String): Result<Unit> = LeManager.commandMutex.withLock {
    val startTime = System.currentTimeMillis()
    Timber.d("[PERF-CONN] bindDeviceByMac start, mac=$macAddress")
    val result = LeScanner.checkEnv(LeManager.appContext)
    
    try {
        if (!result.ready()) {
            Timber.w("[PERF-CONN] bindDeviceByMac env not ready: $result")
            return@withLock Result.failure(BluetoothEnvironmentException(result))
        }

        // 1. 开始扫描
        LeScanner.startScan(macAddress)
        
        // 2. 扫描目标设备（最多 11 次，每次间隔 1 秒）
        var deviceWrapper: DeviceWrapper? = null
        var attempt = 0
        // Each pass waits before it checks. The first check therefore comes after about 1 s, and a
        // device that never appears costs about 11 s before the TimeoutException failure.
        while (attempt < 11) {
            delay(1000)
            val scanResult = LeScanner.getResults().firstOrNull {
                it.device.address == macAddress
            }
            deviceWrapper = scanResult?.let { DeviceWrapper(it) }
            if (deviceWrapper != null) {
                Timber.d("[PERF-CONN] bindDeviceByMac scan hit, attempt=${attempt + 1}, elapsed=${System.currentTimeMillis() - startTime}ms")
                break
            }
            attempt++
        }
        
        if (deviceWrapper == null) {
            Timber.w("[PERF-CONN] bindDeviceByMac timeout, total=${System.currentTimeMillis() - startTime}ms")
            return@withLock Result.failure(TimeoutException())
        }
        
        // 3. 使用找到的设备调用标准绑定流程
        val bindResult = LeManager.bindDeviceInternal(deviceWrapper)
        
        Timber.d("[PERF-CONN] bindDeviceByMac end, ok=${bindResult.isSuccess}, total=${System.currentTimeMillis() - startTime}ms")
        bindResult
    } finally {
        // This also runs on the early environment failure, where startScan was never called.
        LeScanner.stopScan()
        Timber.d("[PERF-CONN] bindDeviceByMac stop scan")
    }
}
