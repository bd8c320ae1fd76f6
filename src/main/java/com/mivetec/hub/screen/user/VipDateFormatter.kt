/*
 * Formats a membership expiry value as yyyy.MM.dd by trying, in order, a numeric epoch, an Instant
 * with zone or offset, and a LocalDateTime. The first parse that works wins, and if none does the
 * text is rewritten directly.
 */
package com.mivetec.hub.screen.user

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * 将 API 传入的会员到期日格式化为 `yyyy.MM.dd`。
 * 支持秒或毫秒时间戳以及 ISO-8601 日期时间；其余情况取 `T` 之前的部分并将 `-` 替换为 `.`。
 * 为空时返回 [fallback]。
 */
internal fun formatVipExpireDate(raw: String?, fallback: String): String {
    if (raw.isNullOrBlank()) return fallback
    val zone = ZoneId.systemDefault()
    val outPattern = DateTimeFormatter.ofPattern("yyyy.MM.dd")

    raw.toDoubleOrNull()?.let { value ->
        // 小于 1e11 视为秒级时间戳
        val epochMilli = if (abs(value) < 100_000_000_000.0) (value * 1000).toLong() else value.toLong()
        return try {
            Instant.ofEpochMilli(epochMilli).atZone(zone).toLocalDate().format(outPattern)
        } catch (_: Exception) {
            fallback
        }
    }

    try {
        // Only accepts text with a Z or offset; converting to the system zone can move the day.
        return Instant.parse(raw).atZone(zone).toLocalDate().format(outPattern)
    } catch (_: Exception) {
    }
    try {
        return LocalDateTime.parse(raw).toLocalDate().format(outPattern)
    } catch (_: Exception) {
    }
    // Dashes become dots; if nothing comes before T, the whole raw string is used instead.
    return (raw.substringBefore("T").takeIf { it.isNotBlank() } ?: raw).replace('-', '.')
}
