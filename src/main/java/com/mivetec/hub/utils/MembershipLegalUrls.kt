/*
 * Chooses agreement page URLs from the context's primary configured locale. Any locale whose
 * language code is zh gets the Chinese pages, whatever its region. Every other language falls back
 * to the English pages.
 */
package com.mivetec.hub.utils

import android.content.Context
import java.util.Locale

/**
 * 会员付费相关协议静态页（与当前配置语言一致：中文环境用中文版，否则英文版）。
 */
object MembershipLegalUrls {

    private const val MEMBERSHIP_ZH = "https://www.app.example/legal/membership-agreement-zh.html"
    private const val MEMBERSHIP_EN = "https://www.app.example/legal/membership-agreement-en.html"
    private const val AUTO_RENEW_ZH = "https://www.app.example/legal/auto-renewal-agreement-zh.html"
    private const val AUTO_RENEW_EN = "https://www.app.example/legal/auto-renewal-agreement-en.html"

    fun membershipAgreementUrl(context: Context): String =
        if (isChineseLocale(context)) MEMBERSHIP_ZH else MEMBERSHIP_EN

    fun autoRenewalAgreementUrl(context: Context): String =
        if (isChineseLocale(context)) AUTO_RENEW_ZH else AUTO_RENEW_EN

    private fun isChineseLocale(context: Context): Boolean =
        context.appLocale().language.equals("zh", ignoreCase = true)

    private fun Context.appLocale(): Locale {
        // Only the first entry of the configuration's locale list decides, so zh listed second
        // still yields English.
        val list = resources.configuration.locales
        return list[0]
    }
}
