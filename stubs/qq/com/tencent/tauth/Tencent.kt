// Stand-in for the QQ open SDK (com.tencent.tauth.Tencent), which is not served. QQ sign-in is not
// rebuilt: every login attempt reports that QQ is not installed.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent

class Tencent private constructor(private val appId: String) {
    val isSessionValid: Boolean get() = false
    val openId: String get() = ""
    val accessToken: String get() = ""
    val expiresIn: Long get() = 0L

    /** Reports "not installed" through the listener and returns 0 (no SDK flow started). */
    fun login(activity: Activity, listener: IUiListener, params: HashMap<String, Any>): Int {
        listener.onError(UiError(NOT_INSTALLED, "QQ is not installed", "appId=$appId"))
        return 0
    }

    companion object {
        private const val NOT_INSTALLED = -6

        @JvmStatic
        fun createInstance(appId: String, context: Context, providerAuthority: String): Tencent? = Tencent(appId)

        @JvmStatic
        fun setIsPermissionGranted(granted: Boolean, model: String) {}

        @JvmStatic
        fun setIsPermissionGranted(granted: Boolean) {}

        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener): Boolean = false

        @JvmStatic
        fun handleCallbackData(intent: Intent) {}

        @JvmStatic
        fun handleResultData(intent: Intent, listener: IUiListener): Boolean = false
    }
}
