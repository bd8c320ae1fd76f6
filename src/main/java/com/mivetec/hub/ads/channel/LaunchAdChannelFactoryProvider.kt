package com.mivetec.hub.ads.channel

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.mivetec.hub.ads.config.AdRemoteConfig

/**
 * Channels created before their SDK is ready fail on load; the CSJ channel reports
 * csj_sdk_not_ready.
 */
interface LaunchAdChannelFactoryProvider {

    /**
     * 确保渠道 SDK 已初始化完成。
     *
     * @param activity Activity
     * @param config 远程配置
     * @param onReady 初始化成功
     * @param onFailed 初始化失败
     */
    fun ensureSdkReady(
        activity: Activity,
        config: AdRemoteConfig,
        onReady: () -> Unit,
        onFailed: (String) -> Unit
    )

    /**
     * 在隐私/合规同意后初始化当前渠道 SDK。
     */
    fun initializeSdkAfterPrivacyConsent(context: Context, config: AdRemoteConfig)

    /**
     * 创建广告渠道实例。
     *
     * @param activity Activity
     * @param config 远程配置
     * @param adContainer 广告展示容器
     * @param customSkipView 自定义跳过按钮（可空）
     * @param listener 渠道回调
     * @return [LaunchAdChannel] 实例
     */
    fun create(
        activity: Activity,
        config: AdRemoteConfig,
        adContainer: FrameLayout,
        customSkipView: TextView?,
        listener: LaunchAdChannelListener
    ): LaunchAdChannel
}
