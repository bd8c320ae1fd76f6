package com.mivetec.hub.ads.analytics

import com.mivetec.hub.ads.config.AdRemoteConfig
import com.mivetec.hub.ads.config.ConfigSource
import com.mivetec.hub.ads.router.AdMarketRouter
import com.mivetec.hub.analytics.UmengAnalytics

/**
 * 开屏广告全链路埋点事件（写入友盟）。
 */
object LaunchAdAnalytics {

    /**
     * 广告流程开始。
     * @param timeoutSec 倒计时秒数
     */
    fun trackFlowStart(timeoutSec: Int) {
        UmengAnalytics.event(
            eventId = "launch_ad_flow_start",
            params = mapOf("timeout_sec" to timeoutSec.toString())
        )
    }

    /**
     * 广告流程结束。
     * @param reason 结束原因
     */
    fun trackFlowEnd(reason: String) {
        UmengAnalytics.event(
            eventId = "launch_ad_flow_end",
            params = mapOf("reason" to reason)
        )
    }

    /**
     * 跳过开屏。
     * @param reason 跳过原因
     */
    fun trackSkip(reason: String) {
        UmengAnalytics.event(
            eventId = "launch_ad_skip",
            params = mapOf("reason" to reason)
        )
    }

    /**
     * 路由决策（市场 + 配置来源）。
     *
     * @param market 当前市场（CN / OVERSEAS）
     * @param config 解析后的远程配置（用于透传 source / version）
     */
    fun trackRoute(market: AdMarketRouter.AdMarket, config: AdRemoteConfig) {
        // No else branch, so a new ConfigSource value will not compile until it gets a label here.
        val source = when (config.source) {
            ConfigSource.CDN -> "cdn"
            ConfigSource.CACHE -> "cache"
            ConfigSource.FALLBACK -> "fallback"
        }
        UmengAnalytics.event(
            eventId = "launch_ad_route",
            params = mapOf(
                "market" to market.name.lowercase(),
                "config_source" to source,
                "config_version" to config.version
            )
        )
    }

    /**
     * 广告 SDK 初始化。
     * @param channel 渠道名（csj / admob）
     * @param success 是否成功
     * @param error 失败原因（成功时为 null）
     */
    fun trackSdkInit(channel: String, success: Boolean, error: String? = null) {
        // The map is inferred as String to String, so every later entry, including the flag, is
        // sent as text.
        val params = mutableMapOf(
            "channel" to channel,
            "success" to if (success) "1" else "0"
        )
        if (error != null) {
            // Error text is cut to 120 characters, so long SDK messages stay short in the event.
            params["error"] = error.take(120)
        }
        UmengAnalytics.event(eventId = "launch_ad_sdk_init", params = params)
    }

    /**
     * CDN 拉取阶段事件。
     * @param action 阶段动作
     * @param version 配置版本号
     * @param error 失败原因
     */
    fun trackCdn(action: String, version: String? = null, error: String? = null) {
        val params = mutableMapOf("action" to action)
        if (version != null) params["version"] = version
        if (error != null) params["error"] = error
        UmengAnalytics.event(eventId = "launch_ad_cdn", params = params)
    }

    /**
     * 广告渠道生命周期事件。
     * @param channel 渠道名（csj / admob）
     * @param phase load_start / load_success / load_fail / render_fail / show / click / close
     * @param errorCode 错误码（可空）
     * @param error 错误信息（可空）
     */
    fun trackAd(channel: String, phase: String, errorCode: Int? = null, error: String? = null) {
        val params = mutableMapOf(
            "channel" to channel,
            "phase" to phase
        )
        // Keys for null values are left out rather than sent empty.
        if (errorCode != null) params["error_code"] = errorCode.toString()
        if (error != null) {
            params["error"] = error.take(120)
        }
        UmengAnalytics.event(eventId = "launch_ad_ad", params = params)
    }

    /**
     * 当前市场对应的广告渠道名（CN → csj，OVERSEAS → admob）。
     * @return csj 或 admob
     */
    fun channelForCurrentMarket(): String =
        when (AdMarketRouter.resolvedMarket()) {
            // These labels must match the "csj" literal used by CsjLaunchAdChannel, so events from
            // the no-op channel group under the same channel.
            AdMarketRouter.AdMarket.CN -> "csj"
            AdMarketRouter.AdMarket.OVERSEAS -> "admob"
        }
}
