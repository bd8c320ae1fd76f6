package com.mivetec.hub.utils

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.mivetec.hub.R
import com.mivetec.hub.screen.login.FakeCloud
import com.mivetec.hub.screen.login.LOGIN_DATA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Each third-party sign-in runs its own code to its answer here: WeChat and QQ not installed, one-click unavailable. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ThirdPartySignInTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun weChatNotInstalledIsReported() {
        WeChatAuthHelper.startWeChatAuth(activity)
        assertEquals(activity.getString(R.string.version_not_supported), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun qqNotInstalledReachesTheReceiverAsAFailure() {
        var answer: Pair<Boolean, String?>? = null
        ContextCompat.registerReceiver(
            activity.applicationContext, QQAuthReceiver { ok, msg -> answer = ok to msg },
            IntentFilter("com.mivetec.hub.QQ_AUTH_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        QQAuthHelper.startQQAuth(activity)
        ShadowLooper.idleMainLooper()
        assertEquals(false, answer?.first)
        assertTrue(answer?.second.orEmpty().isNotBlank())
    }

    @Test
    fun oneClickUnavailableReportsAnErrorTheScreensFallBackOn() {
        var error: String? = null
        UmengOneClickManager.setCallback(object : UmengOneClickManager.Callback {
            override fun onLoading(show: Boolean, hint: String) {}
            override fun onLoginSuccess(result: String) {}
            override fun onNeedOtherLogin(type: String) {}
            override fun onError(message: String) { error = message }
        })
        UmengOneClickManager.login(activity)
        assertFalse(UmengOneClickManager.isReady())
        assertTrue(error.orEmpty().contains("SIM"))
    }

    @Test
    fun weChatCodeIsExchangedAndAPhoneBindAsked() = FakeCloud().use { cloud ->
        cloud.answer("/api/v1/oauth/login", LOGIN_DATA.replace("\"need_bindphone\":false", "\"need_bindphone\":true"))
        var answer: Pair<Boolean, String?>? = null
        WeChatAuthReceiver { ok, msg -> answer = ok to msg }
            .onReceive(activity, Intent("com.mivetec.hub.WECHAT_AUTH_RESULT").putExtra("code", "wx-code-1"))
        val until = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < until) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        assertEquals(true to "needBindPhone", answer)
        assertTrue(cloud.body("/api/v1/oauth/login").contains("\"code\":\"wx-code-1\""))
        assertEquals(1, cloud.requests.count { it.first == "/api/v1/oauth/login" })
    }
}
