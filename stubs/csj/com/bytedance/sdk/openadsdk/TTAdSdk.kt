// Stand-in for the CSJ (Pangle CN) ad SDK, com.bytedance.sdk.openadsdk, which is not served.
// Ads are not rebuilt: the SDK starts, but no ad is ever served (every splash load fails with
// "not available"), so the app runs its own no-ad path.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context

object TTAdSdk {
    interface Callback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    @Volatile
    private var config: TTAdConfig? = null

    @Volatile
    private var started = false

    fun init(context: Context, config: TTAdConfig) {
        this.config = config
    }

    /** Starts after init; without init it fails, as a start with no app id would. */
    fun start(callback: Callback) {
        if (config == null) {
            callback.fail(-1, "init not called")
            return
        }
        started = true
        callback.success()
    }

    fun isSdkReady(): Boolean = started

    fun getAdManager(): TTAdManager = TTAdManager
}

object TTAdManager {
    fun createAdNative(activity: Activity): TTAdNative = TTAdNative()
}
