/*
 * Initializes the CSJ ad SDK until one attempt succeeds, then gives that attempt's outcome to
 * every caller queued while it ran. Each caller checks the volatile initialized flag, then
 * re-checks it under the object lock and queues its callback. Only a caller that finds no attempt
 * in progress goes on to run the SDK setup. TTAdSdk.init runs before TTAdSdk.start, and start's
 * success or fail callback clears initializing and passes the result to dispatchCallbacks.
 */
package com.mivetec.hub.ads.sdk

import android.content.Context
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.mivetec.common.log.AdLog
import com.mivetec.hub.ads.analytics.LaunchAdAnalytics

/**
 * 穿山甲（CSJ）SDK 初始化管理器（并发安全、单例化）。
 *
 * - [initializeIfNeeded] 幂等：已初始化后再次调用仅回调成功，不会再次执行 TTAdSdk.init/start。
 * - 并发安全：首次初始化期间（initializing=true）的调用排队，在成功/失败后统一回调。
 * - 失败后 initializing 复位，允许再次调用重试。
 *
 * 合规控制由 [CsjPrivacyController] 提供，本类只管初始化与回调分发。
 */
object CsjSdkManager {

    private const val MODULE = "CsjSdkManager"

    @Volatile
    private var initialized: Boolean = false
    /**
     * While this is true, later callers only queue their callback and return; start's callbacks
     * clear it.
     */
    @Volatile
    private var initializing: Boolean = false
    private val pendingCallbacks = mutableListOf<(Boolean, String?) -> Unit>()

    /** 首次调用才真正初始化；已初始化时立即回调成功；初始化进行中的调用排队等待结果。 */
    fun initializeIfNeeded(
        context: Context,
        config: com.mivetec.hub.ads.config.AdRemoteConfig,
        callback: (Boolean, String?) -> Unit
    ) {
        if (initialized) {
            callback(true, null)
            return
        }

        // Checked again under the lock because another caller may have finished between the
        // unlocked check and here.
        synchronized(this) {
            if (initialized) {
                callback(true, null)
                return
            }
            // The caller that starts the attempt also queues its own callback, so
            // dispatchCallbacks answers it like the others.
            pendingCallbacks.add(callback)
            if (initializing) return
            initializing = true
        }

        val csjConfig = config.csj
        // 远程配置 appId 为空时使用默认 App ID。
        val csjAppId = csjConfig.appId.ifBlank { "YOUR_CSJ_APP_ID" }
        // appName 取应用标签，为空时使用默认名称。
        val csjAppName = context.applicationInfo.loadLabel(context.packageManager)
            ?.toString().orEmpty().ifBlank { "QYSound" }

        val initConfig = TTAdConfig.Builder()
            .appId(csjAppId)
            .appName(csjAppName)
            // 未启用聚合
            .useMediation(false)
            // 单进程
            .supportMultiProcess(false)
            .allowShowNotify(true)
            .debug(false)
            .customController(CsjPrivacyController())
            .build()

        TTAdSdk.init(context.applicationContext, initConfig)

        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {
                AdLog.d(MODULE, "穿山甲 SDK 初始化成功")
                initialized = true
                initializing = false
                LaunchAdAnalytics.trackSdkInit("csj", true)
                dispatchCallbacks(success = true, error = null)
            }

            override fun fail(code: Int, msg: String?) {
                AdLog.e(MODULE, "穿山甲 SDK 初始化失败 code=$code msg=$msg")
                // initialized stays false, so the next call runs init and start again.
                initializing = false
                LaunchAdAnalytics.trackSdkInit("csj", false, "code=$code msg=$msg")
                dispatchCallbacks(success = false, error = msg)
            }
        })
    }

    private fun dispatchCallbacks(success: Boolean, error: String?) {
        synchronized(this) {
            // The copy is taken and the queue cleared before any callback runs, which leaves the
            // queue empty for a retry.
            val toNotify = pendingCallbacks.toList()
            pendingCallbacks.clear()
            toNotify.forEach { it.invoke(success, error) }
        }
    }
}
