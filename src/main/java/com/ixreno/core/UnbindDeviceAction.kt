/*
 * Unbinds the current device under the command mutex. It captures the name and address for
 * logging, stops auto-connect, and clears stored preferences. It then removes the bond,
 * disconnects, and resets the channel, characteristic, encryption and cached data.
 */
package com.ixreno.core

import androidx.datastore.preferences.core.edit
import com.mivetec.core.model.EncryptionModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

internal suspend fun unbindDevice() {
    LeManager.commandMutex.withLock {
        val device = LeManager.peripheral.device
        // Reading the name may throw, so it falls back to "未知"; the address first falls back to
        // the stored bound address.
        val currentDeviceName = runCatching { device?.name }.getOrNull() ?: "未知"
        val currentDeviceAddress = device?.address ?: LeManager.boundAddressFlow.first() ?: "未知"
        Timber.d("开始解绑设备: 名称=$currentDeviceName 地址=$currentDeviceAddress")
        LeManager.stopAutoConnectProcess()
        LeManager.dataStore.edit(ClearPreferencesLambda())
        // A failing removeBond is only logged, and disconnect and cleanup still run.
        val result = runCatching {
            LeManager.peripheral.removeBond()
        }.onFailure { e ->
            Timber.w(e, "解绑失败: 移除配对异常")
        }
        LeManager.peripheral.disconnect()
        LeManager.connectedChannel = null  // 清除通道引用
        LeManager.notifyCharacteristic = null  // 清除特征引用
        LeManager.encryptionModel = EncryptionModel()  // 清除加密状态与会话密钥
        LeManager.data.clearPhotoPreviewCache()  // 清空拍照预览缓存
        LeManager.data.clearDeviceInfo()  // 清空设备信息缓存
        Timber.d("解绑完成: 名称=$currentDeviceName 地址=$currentDeviceAddress 移除配对结果=${result.getOrNull()?.getOrNull()} 连接已断开并清理会话")
    }
}
