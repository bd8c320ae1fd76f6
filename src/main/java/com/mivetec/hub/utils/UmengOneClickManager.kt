/*
 * Holds one U-Verify helper for the process and drives one-click login through it. preWarmup
 * creates the helper with tokenListener and records whether the environment check passed. login
 * runs that check again when needed, styles the auth page through pageController and asks for a
 * token. The SDK answers on tokenListener, which forwards to whichever Callback was set last;
 * while none is set, every report is dropped. release closes the login page and clears ready, so
 * the next login checks the environment again.
 */
package com.mivetec.hub.utils

import android.Manifest
import android.app.Activity
import android.content.res.Configuration
import androidx.core.app.ActivityCompat
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMTokenResultListener

/**
 * One-click phone login (Umeng U-Verify). It owns the SDK helper and the auth page controller and
 * reports to the current [Callback]. When the environment check fails, [isReady] stays false and
 * [login] reports an error the screens treat as "fall back to account login".
 */
object UmengOneClickManager {
    private const val TAG = "UmengOneClickManager"
    /**
     * Passed to getLoginToken as its timeout, in milliseconds.
     */
    private const val TOKEN_TIMEOUT_MS = 5000

    interface Callback {
        fun onLoading(show: Boolean, hint: String)
        fun onLoginSuccess(result: String)
        fun onNeedOtherLogin(type: String)
        fun onError(message: String)
    }

    data class AuthPageUiOptions(
        val navTitle: String = "",
        val loginButtonText: String = "",
        val privacyPrefix: String = "",
        val privacySuffix: String = "",
        val showLogo: Boolean = true,
        val expandAuthPageCheckedScope: Boolean = true
    )

    @Volatile private var helper: UMVerifyHelper? = null
    @Volatile private var callback: Callback? = null
    @Volatile private var ready = false
    /**
     * Counts login calls and is bumped before any check, so even an attempt that fails at once
     * gets a new number; it is only read back through currentAttemptId.
     */
    @Volatile private var attemptId = 0

    private val pageController = UmengAuthPageController(
        onNeedOtherLogin = { type -> callback?.onNeedOtherLogin(type) },
        onReleaseRequested = { release() },
        resolveAppDarkTheme = { activity ->
            (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        }
    )

    /**
     * Registered with the helper when it is created. Both paths hide the loading indicator before
     * they report.
     */
    private val tokenListener = object : UMTokenResultListener {
        override fun onTokenSuccess(result: String) {
            callback?.onLoading(false, "")
            callback?.onLoginSuccess(result)
        }

        override fun onTokenFailed(result: String) {
            callback?.onLoading(false, "")
            // A cancel that the page controller flagged is swallowed here, once, and never reaches
            // onError.
            if (pageController.consumeSuppressNextUserCancelError()) return
            callback?.onError(result)
        }
    }

    fun setCallback(cb: Callback) {
        callback = cb
    }

    fun isReady(): Boolean = ready && helper != null

    fun currentAttemptId(): Int = attemptId

    /** Gets the SDK helper and checks the environment (SIM, carrier network). */
    fun preWarmup(activity: Activity) {
        // The helper is created on first use and reused afterwards.
        val h = helper ?: UMVerifyHelper.getInstance(activity.applicationContext, tokenListener).also { helper = it }
        // A check that throws counts as not ready.
        ready = runCatching { h.checkEnvAvailable() }.getOrDefault(false)
        AppLogUtils.d(TAG, "preWarmup ready=$ready")
    }

    fun login(activity: Activity) {
        attemptId++
        if (!isReady()) preWarmup(activity)
        val h = helper
        if (!ready || h == null) {
            callback?.onError(activity.getString(R.string.one_click_env_unavailable))
            return
        }
        callback?.onLoading(true, "")
        pageController.ensureAuthPageBackEnabled(h)
        pageController.applyAuthPageUI(h, activity, AuthPageUiOptions())
        h.getLoginToken(activity, TOKEN_TIMEOUT_MS)
    }

    /**
     * Also reached from pageController through onReleaseRequested.
     */
    fun release() {
        helper?.let { runCatching { it.quitLoginPage() } }
        ready = false
    }

    fun requestPhonePermission(activity: Activity, requestCode: Int) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS),
            requestCode
        )
    }
}
