/*
 * Touching the implementation object runs its init block, which registers it with the holder.
 */
package com.mivetec.hub.ads

/** 触发 [LaunchAdChannelFactoryProviderImpl] 初始化，使其注册到 [LaunchAdChannelFactoryProviderHolder]。 */
object FlavorAdBootstrap {

    fun install() {
        LaunchAdChannelFactoryProviderImpl.hashCode()
    }
}
