/*
 * Picks the launch-ad channel for the current market. Each call reports the route through
 * LaunchAdAnalytics, then returns a NoOpLaunchAdChannel when launch ads are disabled, or otherwise
 * whatever the holder's provider creates. The market currently resolves to CN in every case.
 */
package com.mivetec.hub.ads.router

import android.app.Activity
import android.widget.FrameLayout
import android.widget.TextView
import com.mivetec.common.log.AdLog
import com.mivetec.hub.ads.LaunchAdChannelFactoryProviderHolder
import com.mivetec.hub.ads.analytics.LaunchAdAnalytics
import com.mivetec.hub.ads.channel.LaunchAdChannel
import com.mivetec.hub.ads.channel.LaunchAdChannelListener
import com.mivetec.hub.ads.channel.NoOpLaunchAdChannel
import com.mivetec.hub.ads.config.AdRemoteConfig

/**
 * 按构建渠道（CN/OVERSEAS）将广告路由到对应平台。
 *
 * - `enabled=false` 时不展示开屏，但仍上报路由。
 */
object AdMarketRouter {

    private const val MODULE = "AdMarketRouter"

    enum class AdMarket {
        CN,
        OVERSEAS,
    }

    fun resolvedMarket(): AdMarket {
        // The override property is read and normalised, but the flavor market is always used.
        System.getProperty("qys.ad.market.override")?.uppercase()
        return marketFromFlavor()
    }

    /**
     * Fixed to CN, so resolvedMarket returns CN whatever the override property holds.
     */
    private fun marketFromFlavor(): AdMarket = AdMarket.CN

    fun createLaunchAdChannel(
        activity: Activity,
        config: AdRemoteConfig,
        adContainer: FrameLayout,
        customSkipView: TextView?,
        listener: LaunchAdChannelListener,
    ): LaunchAdChannel {
        // A disabled config returns before the provider is reached, and the listener is handed to
        // the no-op channel instead.
        if (!config.launchAd.enabled) {
            AdLog.d(MODULE, "launch_ad.enabled=false，跳过开屏")
            LaunchAdAnalytics.trackRoute(resolvedMarket(), config)
            return NoOpLaunchAdChannel(listener)
        }

        LaunchAdAnalytics.trackRoute(resolvedMarket(), config)
        // When enabled, channel construction is left entirely to the provider in the holder, with
        // every argument passed through unchanged.
        return LaunchAdChannelFactoryProviderHolder.provider.create(
            activity = activity,
            config = config,
            adContainer = adContainer,
            customSkipView = customSkipView,
            listener = listener,
        )
    }
}
