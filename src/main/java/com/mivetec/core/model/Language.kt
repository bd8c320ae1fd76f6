/*
 * Device languages with a locale tag, a native name and a Chinese name. The protocol value is
 * ordinal + 1, so ZH is 1 and AR is 12, and reordering entries changes the values.
 */
package com.mivetec.core.model

/** 设备语言，协议值为 ordinal + 1。 */
enum class Language(val code: String, val autonym: String, val cnName: String) {
    ZH("zh-CN", "简体中文", "简体中文"),
    EN("en", "English", "英语"),
    ZH_TW("zh-TW", "繁體中文", "繁体中文"),
    JA("ja", "日本語", "日语"),
    KO("ko", "한국어", "韩语"),
    FR("fr", "Français", "法语"),
    DE("de", "Deutsch", "德语"),
    ES("es", "Español", "西班牙语"),
    PT("pt", "Português", "葡萄牙语"),
    RU("ru", "Русский", "俄语"),
    IT("it", "Italiano", "意大利语"),
    AR("ar", "العربية", "阿拉伯语");
}
