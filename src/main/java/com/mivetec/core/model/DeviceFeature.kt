/*
 * Features the device can report, each tied to one bit position. parseBitmap turns the feature
 * bitmap into the set of features whose bits are set.
 */
package com.mivetec.core.model

/**
 * 设备功能。value 为 12 位功能码，也是 0x0001 功能位图中的位序号
 * （第 n 字节的第 m 位，低位在前，对应 n * 8 + m）。
 */
enum class DeviceFeature(val value: Int, val cnName: String) {
    NOISE_CONTROL(0, "降噪控制"),
    EQUALIZER(1, "均衡器"),
    CUSTOM_EQUALIZER(2, "自定义均衡器"),
    EARPHONE_MODE(3, "耳机模式"),
    FIND_EARPHONE(4, "查找耳机"),
    FIND_CASE(5, "查找充电仓"),
    MODIFY_DEVICE_NAME(6, "修改设备名称"),
    SCREEN_OFF_TIMEOUT(7, "息屏时间"),
    POWER_OFF(8, "关机"),
    FACTORY_RESET(9, "恢复出厂"),
    ONLINE_WALLPAPER(10, "在线表盘"),
    CUSTOM_DIAL(11, "自定义表盘"),
    CAMERA_PREVIEW(12, "拍照预览");

    companion object {
        /**
         * Returns null for a code with no entry, for example 13.
         */
        fun fromValue(value: Int): DeviceFeature? = entries.firstOrNull { it.value == value }

        /**
         * Bytes past the end of the array count as zero, so a 1-byte bitmap can report only codes
         * 0 to 7.
         */
        fun parseBitmap(bytes: ByteArray): Set<DeviceFeature> =
            entries.filter { feature ->
                val byte = bytes.getOrNull(feature.value / 8)?.toInt() ?: 0
                // For example, CAMERA_PREVIEW (12) reads byte 1 and tests the mask 1 shl 4, which
                // is 0x10.
                byte and (1 shl (feature.value % 8)) != 0
            }.toSet()
    }
}
