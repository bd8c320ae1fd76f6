/*
 * Builds an email registration request from the entered email, code and password, plus any
 * nickname, gender and birthday cached in the "UserInfo" preferences, and posts it as JSON through
 * Service.userRegisterCommon. loggingIn is cleared as soon as the response returns, before either
 * branch runs. On code 200 the login data is saved only if it holds a non-blank access_token. Then
 * a toast shows, the flow waits 1200 ms, sets the profile flag in SetPassword and opens
 * USER_PROFILE. Any other code puts the server message into resError.
 */
package com.mivetec.hub.screen.login

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.network.Service
import kotlinx.coroutines.delay

/**
 * 邮箱注册流程：提交注册请求，成功后若有 token 则保存，并跳转到用户资料页。
 * @param context 应用上下文。
 */
internal suspend fun registerByEmailSuccess(
    context: Context,
    registerSuccessText: String,
    navController: NavController,
    email: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    loggingIn: MutableState<Boolean>,
    resError: MutableState<String>
) {
    val sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
    val map = java.util.HashMap<String, Any>()
    map["contact"] = email.value
    map["verification_code"] = code.value
    map["password"] = password.value
    // The nickname is sent only if the stored name is still non-empty after trimming, and it is
    // cut to 50 characters, so "  Alice  " is sent as "Alice".
    sp.getString("userName", null)?.trim()?.takeIf { it.isNotEmpty() }?.let {
        map["nickname"] = it.take(50)
    }
    // A missing gender reads as 0, which is in range, so 0 is sent. A stored value such as 5 is
    // left out of the request.
    val genderValue = sp.getInt("gender", 0)
    if (genderValue in 0..2) {
        map["gender"] = genderValue
    }
    // A stored birthday_millis of 0 or less falls back to the "birthday" string. If that also
    // gives null, no birthday key is sent.
    val birthdayMillis = sp.getLong("birthday_millis", 0L).takeIf { it > 0L }
        ?: registerBirthdayMillisFromPrefs(sp.getString("birthday", null))
    if (birthdayMillis != null) {
        map["birthday"] = birthdayMillis
    }
    val jsonString = Gson().toJson(map)
    val res = Service.userRegisterCommon(context, jsonString)
    loggingIn.value = false
    if (res.code == 200) {
        // res.data is turned back into JSON and parsed as LoginResponseData. Any parse failure
        // becomes null, and a null is treated as having no token.
        val loginData = runCatching {
            Gson().fromJson(Gson().toJson(res.data), com.mivetec.hub.model.LoginResponseData::class.java)
        }.getOrNull()
        val hasToken = !loginData?.access_token.isNullOrBlank()
        // Only the first four characters of the contact reach the log.
        com.mivetec.hub.log.AppLogUtils.d("REGISTER_FLOW", "email register success, hasToken=$hasToken contact=${email.value.take(4)}***")
        if (hasToken) {
            com.mivetec.hub.model.UserStore.saveLoginData(context, res.data)
            com.mivetec.hub.log.AppLogUtils.d("REGISTER_FLOW", "email register token saved, tokenBlank=${com.mivetec.hub.model.UserStore.getToken(context).isBlank()}")
        } else {
            com.mivetec.hub.log.AppLogUtils.w("REGISTER_FLOW", "email register success but token missing, continue to profile")
        }
        Toast.makeText(context, registerSuccessText, Toast.LENGTH_SHORT).show()
        delay(1200)
        SetPassword.setProfileButton(1)
        // Each pop is wrapped on its own so that an exception from one does not stop the other or
        // the final navigate.
        runCatching { navController.popBackStack("LOGIN_EMAIL", true, false) }
        runCatching { navController.popBackStack("LOGIN_EMAIL_CODE", true, false) }
        // Popping REGISTER_EMAIL inclusively removes the registration screen from the back stack.
        // launchSingleTop stops a second USER_PROFILE from stacking on top of an existing one.
        navController.navigate("USER_PROFILE") {
            popUpTo("REGISTER_EMAIL") { inclusive = true }
            launchSingleTop = true
        }
    } else {
        resError.value = res.msg
    }
}
