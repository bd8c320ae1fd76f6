/*
 * Runs the launch-ad flow: it starts a timeout, waits for the remote config, readies the channel
 * SDK unless the launch ad is disabled, then adds a full-screen container to the activity's
 * content view and lets the router-built channel load and show into it. The scope runs on
 * Dispatchers.Main.immediate and SDK callbacks pass through onMain, so completed, channel,
 * container and timeoutJob are only changed on the main thread. finish is the single exit: it
 * cancels the timeout, records analytics, removes the container and calls onComplete. release ends
 * the flow without calling onComplete, cancels the scope and destroys the channel.
 */
package com.mivetec.hub.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mivetec.common.log.AdLog
import com.mivetec.hub.ads.analytics.LaunchAdAnalytics
import com.mivetec.hub.ads.channel.LaunchAdChannel
import com.mivetec.hub.ads.channel.LaunchAdChannelListener
import com.mivetec.hub.ads.config.AdConfigLoader
import com.mivetec.hub.ads.config.AdRemoteConfig
import com.mivetec.hub.ads.router.AdMarketRouter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 开屏广告流程：加载配置 → 渠道 SDK 就绪 → 路由创建渠道 → load/show。
 *
 * [onComplete] 在关闭、失败或超时（launch_ad.timeout_seconds，含配置加载）时于主线程回调且只回调一次；
 * [release] 后不再回调。
 */
class SplashAdHelper(
    private val activity: Activity,
    private val startType: String,
    private val onComplete: () -> Unit,
) {
    /**
     * SupervisorJob keeps a failure in one launched child from cancelling the other, and
     * scope.cancel in release stops both the timeout and the config wait.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var container: FrameLayout? = null
    private var channel: LaunchAdChannel? = null
    private var timeoutJob: Job? = null
    /**
     * Set by finish or release; once true, later callbacks, the timeout and createAndLoad all
     * return without effect.
     */
    private var completed = false

    fun load() {
        val timeoutSec = AdConfigLoader.getCurrent().launchAd.timeoutSeconds
        AdLog.d(TAG, "load startType=$startType timeout=${timeoutSec}s")
        LaunchAdAnalytics.trackFlowStart(timeoutSec)
        // The timer starts before config loading, so the limit covers that wait too; for example,
        // timeoutSeconds 5 ends the flow after 5000 ms unless onShow cancels it first.
        timeoutJob = scope.launch {
            delay(timeoutSec * 1000L)
            finish("timeout", shown = false)
        }
        scope.launch {
            AdConfigLoader.ensureLoaded(activity)
            // The timeout or release may already have ended the flow while the config was loading.
            if (completed) return@launch
            val config = AdConfigLoader.getCurrent()
            // A disabled launch ad needs no SDK: the router hands back its no-op channel.
            if (!config.launchAd.enabled) {
                createAndLoad(config)
                return@launch
            }
            // The SDK may answer on another thread, so both outcomes are moved onto the main
            // thread before they touch any state.
            LaunchAdChannelFactoryProviderHolder.provider.ensureSdkReady(
                activity = activity,
                config = config,
                onReady = { onMain { createAndLoad(config) } },
                onFailed = { reason -> onMain { finish("sdk_init_fail:$reason", shown = false) } },
            )
        }
    }

    fun release() {
        completed = true
        scope.cancel()
        channel?.destroy()
        channel = null
        removeContainer()
    }

    private fun createAndLoad(config: AdRemoteConfig) {
        // Stops a late onReady from adding a container after a timeout or release.
        if (completed) return
        val adContainer = FrameLayout(activity)
        // If the content view is not found, the container stays detached but is still stored and
        // handed to the channel.
        activity.findViewById<ViewGroup>(android.R.id.content)?.addView(
            adContainer,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        container = adContainer
        val created = AdMarketRouter.createLaunchAdChannel(
            activity = activity,
            config = config,
            adContainer = adContainer,
            customSkipView = null,
            listener = object : LaunchAdChannelListener {
                // Reads the field assigned below, which is set before load() is called.
                override fun onLoaded() = onMain { channel?.show() }

                // Once the ad is on screen it ends by its own close, not by the wait limit.
                override fun onShow() = onMain { timeoutJob?.cancel() }

                override fun onClick() {
                    AdLog.d(TAG, "ad clicked")
                }

                override fun onFailed(errorCode: Int?, message: String?) = onMain {
                    AdLog.w(TAG, "ad failed code=$errorCode msg=$message")
                    finish(message ?: "load_fail", shown = false)
                }

                // A closed ad counts as shown, so trackSkip records only timeouts, SDK failures
                // and load failures.
                override fun onClose() = onMain { finish("close", shown = true) }
            },
        )
        // Stored before load so that onLoaded's show and release's destroy can reach this channel.
        channel = created
        created.load()
    }

    private fun finish(reason: String, shown: Boolean) {
        if (completed) return
        completed = true
        timeoutJob?.cancel()
        AdLog.d(TAG, "complete reason=$reason startType=$startType")
        if (!shown) LaunchAdAnalytics.trackSkip(reason)
        LaunchAdAnalytics.trackFlowEnd(reason)
        removeContainer()
        onComplete()
    }

    private fun removeContainer() {
        // Detaches only if the container still has a parent.
        container?.let { (it.parent as? ViewGroup)?.removeView(it) }
        container = null
    }

    /** SDK callbacks may come on any thread; the flow's state is touched on the main thread only. */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private companion object {
        const val TAG = "SplashAdHelper"
    }
}
