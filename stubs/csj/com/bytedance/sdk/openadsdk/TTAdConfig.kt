// Stand-in for the CSJ ad SDK's init configuration (com.bytedance.sdk.openadsdk, not served).
package com.bytedance.sdk.openadsdk

class TTAdConfig private constructor(
    val appId: String,
    val appName: String,
    val customController: TTCustomController?,
) {
    class Builder {
        private var appId = ""
        private var appName = ""
        private var customController: TTCustomController? = null

        fun appId(value: String) = apply { appId = value }
        fun appName(value: String) = apply { appName = value }
        fun useMediation(value: Boolean) = this
        fun supportMultiProcess(value: Boolean) = this
        fun allowShowNotify(value: Boolean) = this
        fun debug(value: Boolean) = this
        fun customController(value: TTCustomController) = apply { customController = value }
        fun build() = TTAdConfig(appId, appName, customController)
    }
}

/** Stand-in for the SDK's privacy-controller base class; the stand-in collects nothing. */
abstract class TTCustomController
