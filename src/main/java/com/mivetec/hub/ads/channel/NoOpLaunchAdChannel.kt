/*
 * Reports load_fail with launch_ad_disabled under the current market's channel name, then calls
 * listener.onFailed right away from load(). show() and destroy() do nothing, so no show or close
 * callbacks ever follow.
 */
package com.mivetec.hub.ads.channel

import com.mivetec.hub.ads.analytics.LaunchAdAnalytics

/**
 * 空操作渠道：load 时立即回调失败。
 */
internal class NoOpLaunchAdChannel(
    private val listener: LaunchAdChannelListener
) : LaunchAdChannel {

    override fun load() {
        LaunchAdAnalytics.trackAd(
            channel = LaunchAdAnalytics.channelForCurrentMarket(),
            phase = "load_fail",
            error = "launch_ad_disabled"
        )
        listener.onFailed(errorCode = null, message = "launch_ad_disabled")
    }

    override fun show() {
        // no-op：load 已回调 onFailed
    }

    override fun destroy() {
        // no-op：无需释放资源
    }
}
