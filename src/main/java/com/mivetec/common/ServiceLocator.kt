/*
 * Supplies the ad and analytics implementations that Java's ServiceLoader finds, resolving each
 * one once on first access.
 */
package com.mivetec.common

import com.mivetec.common.interfaces.IAdManager
import com.mivetec.common.interfaces.IAnalytics
import java.util.ServiceLoader
import timber.log.Timber

object ServiceLocator {
    /**
     * First IAdManager implementation found by ServiceLoader.
     */
    val adManager: IAdManager by lazy {
        // Takes the first provider found. If none exists or loading fails, the error is logged and
        // rethrown. Because lazy does not cache exceptions, the next access tries again.
        try {
            ServiceLoader.load(IAdManager::class.java).firstOrNull()
                ?: throw IllegalStateException("未找到 IAdManager 实现，请检查 flavor 模块配置")
        } catch (e: Exception) {
            Timber.e(e, "❌ 加载 IAdManager 失败")
            throw e
        }
    }

    /**
     * First IAnalytics implementation found by ServiceLoader.
     */
    val analytics: IAnalytics by lazy {
        try {
            ServiceLoader.load(IAnalytics::class.java).firstOrNull()
                ?: throw IllegalStateException("未找到 IAnalytics 实现，请检查 flavor 模块配置")
        } catch (e: Exception) {
            Timber.e(e, "❌ 加载 IAnalytics 失败")
            throw e
        }
    }
}
