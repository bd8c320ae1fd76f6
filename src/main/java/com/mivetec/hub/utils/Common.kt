/*
 * Masks a mainland mobile number for display after removing spaces, dashes and a +86 or
 * 13-character 86 prefix. Any input that is not then exactly eleven digits comes back trimmed.
 */
package com.mivetec.hub.utils

import androidx.compose.runtime.Composable

// 将 11 位手机号中间四位替换为 ****，邮箱或其他格式原样返回
@Composable
fun encryptPhoneNumber(phoneNumber: String): String {
    val trimmed = phoneNumber.trim()
    if (trimmed.isEmpty()) return trimmed
    if (trimmed.contains("@")) return trimmed

    var normalized = trimmed.replace(" ", "").replace("-", "")
    if (normalized.startsWith("+86")) {
        normalized = normalized.substring(3)
    } else if (normalized.startsWith("86") && normalized.length == 13) {
        normalized = normalized.substring(2)
    }

    // For example, "138 1234-5678" becomes "138****5678".
    if (normalized.length == 11 && normalized.all { it.isDigit() }) {
        val head = normalized.substring(0, 3)
        val tail = normalized.substring(7, 11)
        return "$head****$tail"
    }

    return trimmed
}
