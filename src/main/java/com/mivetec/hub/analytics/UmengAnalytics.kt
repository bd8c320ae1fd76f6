/*
 * Sets up Umeng analytics once and reports events through MobclickAgent. init stores the
 * application context and calls UMConfigure.init, guarded by a volatile flag that is checked a
 * second time under the lock. event drops reports until that flag is set, picks the overload by
 * whether params is empty, and logs failures instead of rethrowing them. onKillProcess forwards
 * the call without checking the flag.
 */
package com.mivetec.hub.analytics

import android.app.Application
import android.content.Context
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import timber.log.Timber

/**
 * 友盟统计管理器
 * - 单例模式，统一管理友盟统计
 * - 提供简洁的事件上报接口
 * - 自动管理初始化状态
 */
object UmengAnalytics {

    private const val APP_KEY = "YOUR_UMENG_APP_KEY"

    // 渠道名固定
    private fun getCHANNEL(): String {
        return "qysaoszh"
    }

    @Volatile
    private var isInitialized = false
    /**
     * Assigned in init before the flag is set, and event reads it only after checking the flag.
     */
    private lateinit var appContext: Context
    /**
     * 初始化友盟统计
     */
    fun init(application: Application) {
        if (isInitialized) {
            Timber.d("⚠️ 友盟统计已初始化，跳过重复初始化")
            return
        }

        synchronized(this) {
            if (isInitialized) return

            Timber.d("📊 初始化友盟统计（渠道：${getCHANNEL()}）")

            // 保存 Application Context 用于后续事件上报
            appContext = application.applicationContext

            // 友盟初始化
            UMConfigure.init(
                application,
                APP_KEY,
                getCHANNEL(),
                UMConfigure.DEVICE_TYPE_PHONE,
                "" // Push 密钥为空
            )

            // Set only after UMConfigure.init returns, so if that call throws the flag stays false
            // and init can be retried.
            isInitialized = true
            Timber.d("✅ 友盟统计初始化完成")
        }
    }



    /**
     * 终止进程时关闭统计
     */
    fun onKillProcess(context: Context) {
        MobclickAgent.onKillProcess(context)
    }
    /**
     * 上报自定义事件；未初始化时跳过
     *
     * @param eventId 事件ID
     * @param params 事件参数（可选）
     */
    fun event(eventId: String, params: Map<String, String> = emptyMap()) {
        if (!isInitialized) {
            Timber.d("⚠️ 友盟未初始化，跳过事件: $eventId")
            return
        }

        try {
            if (params.isEmpty()) {
                MobclickAgent.onEvent(appContext, eventId)
            } else {
                MobclickAgent.onEvent(appContext, eventId, params)
            }
        } catch (e: Exception) {
            Timber.w(e, "友盟事件上报失败: $eventId")
        }
    }
}
