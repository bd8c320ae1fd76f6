package com.mivetec.hub.utils

import android.content.Context
import com.mivetec.hub.ads.config.AdConfigLoader

/**
 * 热启动开屏策略：本进程已展示过开屏，且在后台停留不少于
 * launch_ad.foreground_min_background_seconds 后回到前台，才再次展示。
 */
object StartupSplashPolicy {

    private const val PREFS_NAME = "startup_splash_policy"
    private const val KEY_BACKGROUND_AT = "last_background_at"

    /** Process-scoped, so a cold start never counts as a warm start. */
    @Volatile
    private var splashShownInProcess = false

    fun shouldShowOnWarmStart(context: Context): Boolean {
        if (!splashShownInProcess) return false
        val backgroundAt = prefs(context).getLong(KEY_BACKGROUND_AT, 0L)
        if (backgroundAt <= 0L) return false
        val minBackgroundMs = AdConfigLoader.getCurrent().launchAd.foregroundMinBackgroundSeconds * 1000L
        if (System.currentTimeMillis() - backgroundAt >= minBackgroundMs) return true
        // Back too soon: this stay in the background is over, so a later resume does not count it.
        prefs(context).edit().remove(KEY_BACKGROUND_AT).apply()
        return false
    }

    /** The stored background time is used up here, so one stay in the background shows one splash. */
    fun markSplashShown(context: Context) {
        splashShownInProcess = true
        prefs(context).edit().remove(KEY_BACKGROUND_AT).apply()
    }

    fun recordBackground(context: Context) {
        prefs(context).edit().putLong(KEY_BACKGROUND_AT, System.currentTimeMillis()).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
