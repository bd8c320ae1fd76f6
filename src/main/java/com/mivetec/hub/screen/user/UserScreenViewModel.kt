/*
 * Holds the user screen's Compose state: the current token and the user loaded for it. init stores
 * the activity weakly and, only on its first call, syncs the store token and starts collecting
 * UserStore.tokenState. Each distinct token is copied into token; an empty one clears user and
 * calls LoginHelper.warmup, while any other loads user info on the IO dispatcher. refresh re-syncs
 * and reloads based on the current token value. Deactivation takes two calls in order:
 * deactivateAccount sends the request and returns a Result, then clearUserData wipes local data
 * and ends with clearLoginState.
 */
package com.mivetec.hub.screen.user

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.google.gson.Gson
import com.mivetec.hub.network.Service
import com.mivetec.hub.utils.LeManagerSafe
import com.mivetec.hub.utils.LoginHelper
import com.mivetec.hub.utils.SharedPreferencesUtils
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 用户页 ViewModel。
 *
 * - `user`：登录后的用户信息
 * - `token`：当前 token
 * - [init]：订阅 [UserStore.tokenState]，token 变化时自动刷新用户信息；token 为空时清除用户信息并调用
 *   [LoginHelper.warmup]。
 */
class UserScreenViewModel : ViewModel() {

    val user: MutableState<User?> = mutableStateOf(null)
    val token: MutableState<String> = mutableStateOf("")

    private val initialized = AtomicBoolean(false)
    /**
     * Held weakly so the ViewModel does not keep a finished activity alive; every init call
     * replaces it, so the collector always reads the latest activity.
     */
    private var activityRef: WeakReference<Activity>? = null

    fun init(activity: Activity) {
        activityRef = WeakReference(activity)
        // Only the first call starts the collector; later calls only hand it the new activity
        // and return, without syncing the token.
        if (!initialized.compareAndSet(false, true)) return
        UserStore.syncToken(activity)
        viewModelScope.launch {
            // Starts as null, so the first emission passes the distinct check even when it is an
            // empty token.
            var lastToken: String? = null
            UserStore.tokenState.collect { newToken ->
                if (lastToken == newToken) return@collect
                AppLogUtils.d("UserScreenVM", "tokenState changed: ${lastToken?.length} chars -> ${newToken.length} chars")
                lastToken = newToken
                token.value = newToken
                // Without a live activity, token is still updated but user is left as it was;
                // lastToken has already advanced, so this token is not handled again until a
                // different one arrives.
                val current = activityRef?.get()?.takeUnless { it.isDestroyed } ?: return@collect
                if (newToken.isEmpty()) {
                    AppLogUtils.d("UserScreenVM", "token 为空，清除 user，调用 warmup")
                    user.value = null
                    LoginHelper.warmup(current)
                } else {
                    // withContext suspends the collector, so the next token change waits until
                    // this fetch returns.
                    user.value = withContext(Dispatchers.IO) {
                        UserStore.getUserInfo(current)
                    }
                }
            }
        }
    }

    fun refresh(activity: Activity) {
        UserStore.syncToken(activity)
        viewModelScope.launch(Dispatchers.IO) {
            // Chooses from token as the collector last set it; an empty token gives null without
            // calling the store.
            user.value = if (token.value.isNotEmpty()) UserStore.getUserInfo(activity) else null
        }
    }

    /**
     * 仅清除界面上的用户状态，不修改 [UserStore] 中的 token。
     */
    fun clearLoginState() {
        AppLogUtils.d("UserScreenVM", "clearLoginState called")
        user.value = null
        token.value = ""
    }

    /**
     * 注销账号：POST /api/v1/user/deactivate，带验证码 `{verification_code, reason:"1"}`，
     * 未绑定手机号时只发 `{reason:"1"}`。成功为 code 200。
     */
    suspend fun deactivateAccount(context: Context, verificationCode: String? = null): Result<Unit> {
        val params = if (verificationCode != null) {
            mapOf("verification_code" to verificationCode, "reason" to "1")
        } else {
            mapOf("reason" to "1")
        }
        val body = Service.userUserDeactivate(context, Gson().toJson(params))
        // A non-200 code becomes a failure carrying body.msg; an exception thrown by the call
        // itself is not caught here and reaches the caller.
        return if (body.code == 200) Result.success(Unit) else Result.failure(IllegalStateException(body.msg))
    }

    /**
     * 注销后清除本地数据：解绑设备，清空 [UserStore] 与本地偏好、设备信息，再清除界面登录态。
     */
    suspend fun clearUserData(context: Context) {
        // Each step is awaited in turn, and clearLoginState runs last, so the screen shows the
        // logged-out state only after local data is gone.
        LeManagerSafe.safeUnbindAndWait()
        UserStore.clear(context)
        SharedPreferencesUtils.clearAllSharedPreferences(context)
        SharedPreferencesUtils.deleteDeviceInfo(context)
        clearLoginState()
    }
}
