package com.ixreno.core

import com.mivetec.core.model.WallpaperParConfig
import com.mivetec.core.model.WallpaperScreenSize
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * 上传壁纸（先转为 RAW-PAR 再传输）。
 * @param imageData 图片源字节（如 JPEG/PNG）
 * @param screenSize 壁纸屏幕尺寸
 * @param config 壁纸投影参数
 * @param maintainAspectRatio 转 RAW 时是否保持比例
 * @param verCode 版本号
 * @param flashOffset 壁纸包在芯片中的偏移量（字节）
 * @param maxSize 大小上限（字节），null 表示不限制
 */
internal fun LeManager.wallpaperUpload(
    imageData: ByteArray,
    screenSize: WallpaperScreenSize,
    config: WallpaperParConfig,
    maintainAspectRatio: Boolean,
    verCode: Short,
    flashOffset: Int,
    maxSize: Long?,
) = flow<Float> {
    // Conversion runs before any transfer; getOrThrow ends the flow with the conversion error, so
    // no progress is emitted.
    val raw = convertWallpaperImageToRawPar(
        imageData,
        screenSize,
        config,
        maintainAspectRatio,
    ).getOrThrow()
    val file: ByteArray = raw
    emitAll(transferWallpaperRawPar(file, screenSize, verCode, flashOffset, maxSize))
}
