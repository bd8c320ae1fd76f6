/*
 * Holds the single ad channel provider. Reading provider before install throws, and each install
 * replaces the previous provider.
 */
package com.mivetec.hub.ads

import com.mivetec.hub.ads.channel.LaunchAdChannelFactoryProvider

/**
 * 渠道 Provider 注册点。
 */
object LaunchAdChannelFactoryProviderHolder {

    lateinit var provider: LaunchAdChannelFactoryProvider
        private set

    fun install(factory: LaunchAdChannelFactoryProvider) {
        provider = factory
    }
}
