package com.mivetec.hub.ads.channel

/**
 * 开屏广告渠道回调统一接口。
 * 渠道实现通过此接口反馈广告生命周期事件。
 */
interface LaunchAdChannelListener {

    /** 广告加载完成。 */
    fun onLoaded()

    /** 广告曝光。 */
    fun onShow()

    /** 广告被点击。 */
    fun onClick()

    /** 广告加载/展示失败，code/message 用于诊断埋点。 */
    fun onFailed(errorCode: Int?, message: String?)

    /** 广告被用户关闭或跳过。 */
    fun onClose()
}
