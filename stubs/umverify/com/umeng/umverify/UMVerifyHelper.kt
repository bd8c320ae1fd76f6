// Stand-in for Umeng U-Verify (com.umeng.umverify.UMVerifyHelper), not served. One-click phone
// sign-in is not rebuilt: the environment check always reports the service unavailable and a token
// request fails, so callers fall back to their other login paths.
package com.umeng.umverify

import android.content.Context
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.view.UMAuthRegisterXmlConfig
import com.umeng.umverify.view.UMAuthUIConfig

class UMVerifyHelper private constructor(private val listener: UMTokenResultListener?) {

    /** The one-click service is not available here. */
    fun checkEnvAvailable(): Boolean = false

    fun getLoginToken(context: Context, timeoutMs: Int) {
        listener?.onTokenFailed(UNAVAILABLE)
    }

    fun closeAuthPageReturnBack(back: Boolean) {}
    fun userControlAuthPageCancel() {}
    fun setAuthUIConfig(config: UMAuthUIConfig) {}
    fun addAuthRegisterXmlConfig(config: UMAuthRegisterXmlConfig) {}
    fun quitLoginPage() {}
    fun hideLoginLoading() {}

    companion object {
        const val UNAVAILABLE = "当前设备不支持一键登录 (one-click service unavailable)"

        @JvmStatic
        fun getInstance(context: Context, listener: UMTokenResultListener?): UMVerifyHelper = UMVerifyHelper(listener)
    }
}
