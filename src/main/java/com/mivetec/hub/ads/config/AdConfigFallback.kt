/*
 * Builds the hard-coded ad configuration tagged ConfigSource.FALLBACK, which AdConfigLoader
 * installs at startup and again whenever a CDN fetch fails with no usable cache.
 */
package com.mivetec.hub.ads.config

/**
 * CDN 不可用时的兜底配置。
 */
object AdConfigFallback {
    /**
     * Returns a new instance on each call, so the loader checks the source field, not identity, to
     * tell whether the fallback is already active.
     */
    fun build(): AdRemoteConfig =
        AdRemoteConfig(
            version = "fallback",
            env = "production",
            launchAd = LaunchAdConfig(
                enabled = true,
                timeoutSeconds = 5,
                foregroundMinBackgroundSeconds = 300
            ),
            csj = CsjConfig(
                appId = "YOUR_CSJ_APP_ID",
                splashSlotId = "YOUR_CSJ_SPLASH_CODE_ID"
            ),
            admob = AdMobConfig(
                appId = "ca-app-pub-0000000000000000~0000000000",
                splashUnitId = "ca-app-pub-0000000000000000/0000000000"
            ),
            source = ConfigSource.FALLBACK
        )
}
