/*
 * Formats a timestamp as local "yyyy.MM.dd HH:mm" text and accepts either seconds or milliseconds.
 * It returns "--" for non-positive values or for any formatting error.
 */
package com.mivetec.hub.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateTimeFormatterUtils {
    /**
     * 按设备本地时区格式化为展示用时间。
     * 统一兼容秒/毫秒时间戳。
     */
    fun formatOrderDateLocal(createdAt: Long): String {
        return try {
            val millis = normalizeEpochMillis(createdAt)
            if (millis <= 0) return "--"

            SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).apply {
                timeZone = TimeZone.getDefault()
            }.format(Date(millis))
        } catch (_: Exception) {
            "--"
        }
    }

    private fun normalizeEpochMillis(raw: Long): Long {
        // Treats values up to eleven digits as seconds, so 5 becomes 5000 ms, and treats larger
        // values as milliseconds.
        return if (raw in 1..99_999_999_999) raw * 1000L else raw
    }
}
