/*
 * Loads a splash ad through TTAdSdk and shows it in adContainer, reporting each phase to
 * LaunchAdAnalytics and to the LaunchAdChannelListener. load() checks that the SDK is ready,
 * builds an AdSlot sized to the full screen, and starts an asynchronous load with a 5000 ms
 * timeout. The SDK callbacks store the loaded ad and present it once it has rendered. show() can
 * present a stored ad that has not yet been shown. destroy() clears the ad, the loader and the
 * presented flag, so a later load() starts fresh.
 */
package com.mivetec.hub.ads.channel

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.mivetec.common.log.AdLog
import com.mivetec.hub.ads.analytics.LaunchAdAnalytics
import com.mivetec.hub.ads.config.AdRemoteConfig

/**
 * 巨量引擎开屏渠道。
 *
 * 加载 timeout 固定为 5000ms；广告尺寸取全屏 px，并换算为 dp 供 express 尺寸使用。
 */
internal class CsjLaunchAdChannel(
    private val activity: Activity,
    private val config: AdRemoteConfig,
    private val adContainer: FrameLayout,
    private val customSkipView: TextView?,
    private val listener: LaunchAdChannelListener
) : LaunchAdChannel {

    /**
     * Set on load success or render success, read by show(), and released in destroy().
     */
    private var splashAd: CSJSplashAd? = null

    /**
     * Replaced on each load() call and cleared by destroy().
     */
    private var ttAdNative: TTAdNative? = null

    /**
     * Becomes true only after showSplashView is called, and blocks a second presentation from both
     * the render callback and show().
     */
    private var hasPresented: Boolean = false

    private companion object {

        const val TAG: String = "CsjLaunchAdChannel"

        /** 巨量引擎开屏加载最大耗时（5 秒） */
        const val CSJ_LOAD_TIMEOUT_MS: Int = 5000

        /** 开屏广告容器最小高度比例 */
        const val MIN_SPLASH_HEIGHT_RATIO: Float = 0.75f
    }

    override fun load() {
        // If the SDK is not ready, this fails at once through listener.onFailed and no SDK
        // callback follows; otherwise results arrive later through the CSJSplashAdListener below.
        if (!TTAdSdk.isSdkReady()) {
            AdLog.w(TAG, "TTAdSdk 尚未 ready，跳过本次 load")
            LaunchAdAnalytics.trackAd(channel = "csj", phase = "load_fail", error = "csj_sdk_not_ready")
            listener.onFailed(errorCode = null, message = "csj_sdk_not_ready")
            return
        }

        LaunchAdAnalytics.trackAd(channel = "csj", phase = "load_start")

        // A blank slot ID or app ID in the remote config falls back to a fixed default string; the
        // app ID is used only in the log line.
        val slotId: String = config.csj.splashSlotId.ifBlank {
            "YOUR_CSJ_SPLASH_SLOT_ID"
        }
        val appId: String = config.csj.appId.ifBlank {
            "YOUR_CSJ_APP_ID"
        }

        // Example: a 1080x2400 px screen at density 3.0 gives 1080x2400 px and 360x800 dp.
        val sizeInfo: SplashSize = resolveSplashSizePxAndDp()
        val widthPx: Int = sizeInfo.widthPx
        val heightPx: Int = sizeInfo.heightPx
        val widthDp: Float = sizeInfo.widthDp
        val heightDp: Float = sizeInfo.heightDp

        AdLog.d(
            TAG,
            "loadSplashAd slotId=$slotId appId=$appId " +
                "size=${widthPx}x${heightPx}px (${widthDp}x${heightDp}dp) " +
                "timeout=${CSJ_LOAD_TIMEOUT_MS}ms"
        )

        val slot: AdSlot = AdSlot.Builder()
            .setCodeId(slotId)
            .setAdLoadType(TTAdLoadType.LOAD)
            // express 尺寸传入 dp，图片尺寸传入 px
            .setExpressViewAcceptedSize(widthDp, heightDp)
            .setImageAcceptedSize(widthPx, heightPx)
            .build()

        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity)
        ttAdNative?.loadSplashAd(slot, object : TTAdNative.CSJSplashAdListener {

            // Load success only stores the ad; presentation waits for onSplashRenderSuccess.
            override fun onSplashLoadSuccess(ad: CSJSplashAd?) {
                AdLog.d(TAG, "onSplashLoadSuccess（仅加载成功，等待渲染）")
                LaunchAdAnalytics.trackAd(channel = "csj", phase = "load_success")
                splashAd = ad
            }

            override fun onSplashLoadFail(error: CSJAdError?) {
                AdLog.e(
                    TAG,
                    "onSplashLoadFail code=${error?.code} msg=${error?.msg} " +
                        "slotId=$slotId size=${widthPx}x${heightPx}px"
                )
                LaunchAdAnalytics.trackAd(
                    channel = "csj", phase = "load_fail",
                    errorCode = error?.code, error = error?.msg
                )
                listener.onFailed(errorCode = error?.code, message = error?.msg)
            }

            override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
                AdLog.d(TAG, "onSplashRenderSuccess，开始 showSplashView")
                // Uses the ad passed to this callback first, then the one saved at load success;
                // if both are null, the flow fails with csj_splash_null.
                val target: CSJSplashAd = ad ?: splashAd ?: run {
                    LaunchAdAnalytics.trackAd(channel = "csj", phase = "render_fail", error = "csj_splash_null")
                    listener.onFailed(errorCode = null, message = "csj_splash_null")
                    return
                }
                splashAd = target
                presentSplashAd(target)
            }

            override fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?) {
                AdLog.e(TAG, "onSplashRenderFail code=${error?.code} msg=${error?.msg}")
                LaunchAdAnalytics.trackAd(
                    channel = "csj", phase = "render_fail",
                    errorCode = error?.code, error = error?.msg
                )
                listener.onFailed(errorCode = error?.code, message = error?.msg)
            }
        }, CSJ_LOAD_TIMEOUT_MS)
    }

    /**
     * Does nothing when no ad is stored; presentSplashAd also re-checks hasPresented and the
     * activity state.
     */
    override fun show() {
        val target: CSJSplashAd = splashAd ?: return
        if (!hasPresented) {
            presentSplashAd(target)
        }
    }

    /**
     * Destroys the ad's mediation manager before dropping references; resetting hasPresented lets
     * a later load() present again.
     */
    override fun destroy() {
        splashAd?.mediationManager?.destroy()
        splashAd = null
        ttAdNative = null
        hasPresented = false
    }

    private fun presentSplashAd(ad: CSJSplashAd) {
        // For a finishing or destroyed activity this returns silently: no listener callback fires
        // and hasPresented stays false.
        if (hasPresented || activity.isFinishing || activity.isDestroyed) return
        ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {

            override fun onSplashAdShow(splashAd: CSJSplashAd?) {
                LaunchAdAnalytics.trackAd(channel = "csj", phase = "show")
                // Exposure reports onShow and then onLoaded, so this class calls onLoaded only
                // after the ad is shown.
                listener.onShow()
                // 曝光即视为加载完成
                listener.onLoaded()
            }

            override fun onSplashAdClick(splashAd: CSJSplashAd?) {
                LaunchAdAnalytics.trackAd(channel = "csj", phase = "click")
                listener.onClick()
            }

            override fun onSplashAdClose(splashAd: CSJSplashAd?, closeType: Int) {
                LaunchAdAnalytics.trackAd(channel = "csj", phase = "close")
                listener.onClose()
            }
        })
        ad.showSplashView(adContainer as ViewGroup)
        // Set only after showSplashView has been called; the show, click and close callbacks were
        // attached just before it.
        hasPresented = true
    }

    /**
     * 计算开屏广告尺寸：宽度取全屏宽度，高度不低于全屏高度 × [MIN_SPLASH_HEIGHT_RATIO]。
     *
     * @return [SplashSize] px 用于 setImageAcceptedSize，dp 用于 setExpressViewAcceptedSize
     */
    private fun resolveSplashSizePxAndDp(): SplashSize {
        val density: Float = activity.resources.displayMetrics.density
        val (fullWidthPx: Int, fullHeightPx: Int) = resolveFullScreenSizePx()
        // The minimum is 75% of the full height, e.g. 2400 px gives 1800, and the height is
        // coerced to at least that value.
        val minHeightPx: Int = (fullHeightPx * MIN_SPLASH_HEIGHT_RATIO).toInt()
        val widthPx: Int = fullWidthPx
        val heightPx: Int = fullHeightPx.coerceAtLeast(minHeightPx)
        val widthDp: Float = widthPx.toFloat().pxToDp(density)
        val heightDp: Float = heightPx.toFloat().pxToDp(density)
        return SplashSize(
            widthPx = widthPx,
            heightPx = heightPx,
            widthDp = widthDp,
            heightDp = heightDp
        )
    }

    private fun resolveFullScreenSizePx(): Pair<Int, Int> {
        // API 30 and above read the current window bounds; older versions read the display's real
        // metrics, which include the system bars.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds: Rect = activity.windowManager.currentWindowMetrics.bounds
            bounds.width() to bounds.height()
        } else {
            @Suppress("DEPRECATION")
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getRealMetrics(dm)
            dm.widthPixels to dm.heightPixels
        }
    }

    /**
     * A non-positive density returns the px value unchanged rather than dividing by it.
     */
    private fun Float.pxToDp(density: Float): Float =
        if (density <= 0f) this else this / density

    /** 开屏广告最终尺寸（px + dp） */
    private data class SplashSize(
        val widthPx: Int,
        val heightPx: Int,
        val widthDp: Float,
        val heightDp: Float
    )
}
