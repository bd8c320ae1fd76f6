/*
 * Supplies the Csj-based launch ad channel and its SDK readiness check to the ad code. The object
 * registers itself with the holder when first initialized. create builds a CsjLaunchAdChannel from
 * the given views, ensureSdkReady adapts CsjSdkManager's callback, and the post-consent hook does
 * nothing.
 */
package com.mivetec.hub.ads

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.mivetec.hub.ads.channel.CsjLaunchAdChannel
import com.mivetec.hub.ads.channel.LaunchAdChannel
import com.mivetec.hub.ads.channel.LaunchAdChannelFactoryProvider
import com.mivetec.hub.ads.channel.LaunchAdChannelListener
import com.mivetec.hub.ads.config.AdRemoteConfig
import com.mivetec.hub.ads.sdk.CsjSdkManager

object LaunchAdChannelFactoryProviderImpl : LaunchAdChannelFactoryProvider {

    /**
     * Runs once, on first access to the object, which is why FlavorAdBootstrap only needs to touch
     * it.
     */
    init {
        LaunchAdChannelFactoryProviderHolder.install(this)
    }

    override fun create(
        activity: Activity,
        config: AdRemoteConfig,
        adContainer: FrameLayout,
        customSkipView: TextView?,
        listener: LaunchAdChannelListener,
    ): LaunchAdChannel = CsjLaunchAdChannel(
        activity,
        config,
        adContainer,
        customSkipView,
        listener,
    )

    override fun ensureSdkReady(
        activity: Activity,
        config: AdRemoteConfig,
        onReady: () -> Unit,
        onFailed: (String) -> Unit,
    ) {
        // On failure, a null error becomes "csj_init_failed", so onFailed always receives a
        // non-null message.
        CsjSdkManager.initializeIfNeeded(activity, config) { ok, err ->
            if (ok) onReady() else onFailed(err ?: "csj_init_failed")
        }
    }

    override fun initializeSdkAfterPrivacyConsent(context: Context, config: AdRemoteConfig) {
        // 此渠道无需在隐私同意后额外初始化
    }
}
