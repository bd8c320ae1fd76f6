/*
 * Gson-mapped launch-ad settings: enabled by default, a 5-second total wait cap, and a 300-second
 * background threshold before a returning foreground may show a splash.
 */
package com.mivetec.hub.ads.config

import com.google.gson.annotations.SerializedName

data class LaunchAdConfig(
    @SerializedName("enabled") val enabled: Boolean = true,
    /** 总等待上限（秒）。 */
    @SerializedName("timeout_seconds") val timeoutSeconds: Int = 5,
    /** 后台时长达到该阈值后再回前台，才可展示开屏（秒）。 */
    @SerializedName("foreground_min_background_seconds") val foregroundMinBackgroundSeconds: Int = 300,
)
