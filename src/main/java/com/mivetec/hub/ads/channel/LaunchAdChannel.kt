package com.mivetec.hub.ads.channel

/**
 * 开屏广告渠道接口（远程 enabled=false 时使用 [NoOpLaunchAdChannel]）。
 */
interface LaunchAdChannel {

    /** 开始加载广告。 */
    fun load()

    /** 展示广告（加载完成后调用）。 */
    fun show()

    /** 释放资源。 */
    fun destroy()
}
