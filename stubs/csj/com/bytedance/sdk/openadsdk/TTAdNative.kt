// Stand-in for the CSJ ad SDK's ad loader (com.bytedance.sdk.openadsdk, not served): it has no ad
// to give, so every splash load reports a load failure.
package com.bytedance.sdk.openadsdk

import android.view.ViewGroup

class TTAdNative internal constructor() {
    interface CSJSplashAdListener {
        fun onSplashLoadSuccess(ad: CSJSplashAd?)
        fun onSplashLoadFail(error: CSJAdError?)
        fun onSplashRenderSuccess(ad: CSJSplashAd?)
        fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?)
    }

    fun loadSplashAd(slot: AdSlot, listener: CSJSplashAdListener, timeoutMs: Int) {
        listener.onSplashLoadFail(CSJAdError(NO_AD, "no ad: the ad service is not available"))
    }

    private companion object {
        const val NO_AD = -1
    }
}

class CSJAdError(val code: Int, val msg: String?)

enum class TTAdLoadType { LOAD }

class AdSlot private constructor(val codeId: String) {
    class Builder {
        private var codeId = ""
        fun setCodeId(value: String) = apply { codeId = value }
        fun setAdLoadType(value: TTAdLoadType) = this
        fun setExpressViewAcceptedSize(width: Float, height: Float) = this
        fun setImageAcceptedSize(width: Int, height: Int) = this
        fun build() = AdSlot(codeId)
    }
}

/** Never created by the stand-in (no ad is served); kept for the callers' types. */
class CSJSplashAd internal constructor() {
    interface SplashAdListener {
        fun onSplashAdShow(splashAd: CSJSplashAd?)
        fun onSplashAdClick(splashAd: CSJSplashAd?)
        fun onSplashAdClose(splashAd: CSJSplashAd?, closeType: Int)
    }

    val mediationManager: MediationManager? = null

    fun setSplashAdListener(listener: SplashAdListener) {}

    fun showSplashView(container: ViewGroup) {}

    class MediationManager {
        fun destroy() {}
    }
}
