/*
 * Implements IAnalytics for this flavor. init configures the Umeng SDK with a fixed key and
 * channel, while logEvent only writes the event name to the debug log.
 */
package com.mivetec.flavor.zh.analytics

import android.content.Context
import com.mivetec.common.interfaces.IAnalytics
import com.umeng.commonsdk.UMConfigure
import timber.log.Timber

/**
 * 统计 SDK：国内版使用友盟
 */
class ChinaAnalytics : IAnalytics {
    private companion object {
        private const val APP_KEY = "YOUR_UMENG_APP_KEY"
        private const val CHANNEL = "qys_aos_zh"
    }

    override fun init(context: Context) {
        Timber.d("🇨🇳 初始化国内友盟统计 SDK")
        // Passing applicationContext avoids handing a short-lived Activity context to the SDK.
        UMConfigure.init(
            context.applicationContext,
            APP_KEY,
            CHANNEL,
            UMConfigure.DEVICE_TYPE_PHONE,
            ""
        )
        Timber.d("✅ 国内友盟统计 SDK 初始化完成")
    }

    override fun logEvent(eventName: String, params: Map<String, Any>?) {
        Timber.d("📊 [国内版] 记录事件: $eventName")
    }
}
