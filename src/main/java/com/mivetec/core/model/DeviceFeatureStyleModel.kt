/*
 * Parses a byte array into per-feature style values. The first two bytes form a big-endian count.
 * A count of 0xFFFF yields the default model, and fewer than two bytes yields a model with
 * useDefaultForAll false and no styles. Otherwise each following byte pair is read as a 16-bit
 * value whose top 12 bits select the feature and whose low 4 bits give the style.
 */
package com.mivetec.core.model

data class DeviceFeatureStyleModel(
    // 是否所有功能都支持
    val useDefaultForAll: Boolean = true,
    // 各功能对应的样式
    val styles: Map<DeviceFeature, Int> = mapOf(),
) {
    companion object {
        fun parse(bytes: ByteArray): DeviceFeatureStyleModel {
            if (bytes.size < 2) { return DeviceFeatureStyleModel(useDefaultForAll = false) }
            // 读取前两个字节（大端）
            val count = ((bytes[0].toInt() and 0xFF) shl 8) or
                        (bytes[1].toInt() and 0xFF)

            // 如果 count == 0xFFFF，则返回默认模型
            if (count == 0xFFFF) { return DeviceFeatureStyleModel() }

            // 解析每个设备功能的 style
            var idx = 2
            val styles: MutableMap<DeviceFeature, Int> = mutableMapOf()
            // The scan starts after the two count bytes. A
            // trailing odd byte is ignored.
            while (idx + 1 < bytes.size) {
                val b0 = bytes[idx].toInt() and 0xFF
                val b1 = bytes[idx + 1].toInt() and 0xFF
                val backStyle = b1 and 0xF
                val value = (b0 shl 8) or b1
                // For example, bytes 0x01 0x23 give value 0x0123, function code 0x12 and style 3.
                // Codes unknown to fromValue are skipped, and a repeated feature keeps its last
                // style.
                val functionCode = (value ushr 4) // 去掉低 4 位即为 function code
                DeviceFeature.fromValue(functionCode)?.also {
                    styles[it] = backStyle
                }
                idx += 2
            }
            return DeviceFeatureStyleModel(useDefaultForAll = false, styles = styles.toMap())
        }
    }
}
