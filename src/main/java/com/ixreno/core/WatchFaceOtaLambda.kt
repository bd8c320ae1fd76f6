package com.ixreno.core

import com.mivetec.core.message.StartOtaMessage
import com.mivetec.core.message.UpgradeFileType
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * 表盘 OTA：传输表盘包到芯片。
 * @param wallpaperPackage 表盘包字节
 * @param maxSize 包的最大大小（字节），null 表示不限制
 * @param verCode 版本号
 * @param flashOffset 表盘包在芯片中的偏移量（字节）
 */
internal fun LeManager.watchFaceOta(
    wallpaperPackage: ByteArray,
    maxSize: Long?,
    verCode: Short,
    flashOffset: Int,
) = flow<Float> {
    // The size check runs when the flow is collected and before requestUpdate is called.
    validateWallpaperPackageSize(wallpaperPackage, maxSize)
    emitAll(
        requestUpdate(
            StartOtaMessage(
                verCode,
                UpgradeFileType.WATCH_FACE,
                wallpaperPackage,
                flashOffset,
            ),
        ),
    )
}
