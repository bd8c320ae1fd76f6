/*
 * Runs the phone version of the registration flow. It builds the same payload from the phone
 * number, code, password and the cached "UserInfo" profile fields, and posts it through
 * Service.userRegisterCommon. loggingIn is cleared as soon as the response arrives. On code 200
 * the login data is stored only if a non-blank access_token parses out of it. A toast and a 1200
 * ms pause follow, then the profile flag is set and the app moves to USER_PROFILE. Any other code
 * shows res.msg through resError.
 */
package com.mivetec.hub.screen.login

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.LoginResponseData
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import kotlinx.coroutines.delay

/**
 * 手机注册流程：提交注册请求，成功后若有 token 则保存，并进入用户资料页。
 * @param context 应用上下文。
 */
internal suspend fun registerByPhoneSuccess(
    context: Context,
    registerSuccess: String,
    navController: NavController,
    phone: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    loggingIn: MutableState<Boolean>,
    resError: MutableState<String>
) {
    val sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
    val map = java.util.HashMap<String, Any>()
    map["contact"] = phone.value
    map["verification_code"] = code.value
    map["password"] = password.value
    // A blank or missing stored name adds no nickname, and a longer one is cut to 50 characters.
    sp.getString("userName", null)?.trim()?.takeIf { it.isNotEmpty() }?.let {
        map["nickname"] = it.take(50)
    }
    // An absent gender defaults to 0 and is sent, while values outside 0..2 are dropped.
    val genderValue = sp.getInt("gender", 0)
    if (genderValue in 0..2) {
        map["gender"] = genderValue
    }
    // A positive birthday_millis wins. Otherwise the "birthday" string is tried, and the key is
    // omitted when both yield nothing.
    val birthdayMillis = sp.getLong("birthday_millis", 0L).takeIf { it > 0L }
        ?: registerBirthdayMillisFromPrefs(sp.getString("birthday", null))
    if (birthdayMillis != null) {
        map["birthday"] = birthdayMillis
    }
    val jsonString = Gson().toJson(map)
    val res = Service.userRegisterCommon(context, jsonString)
    loggingIn.value = false
    if (res.code == 200) {
        // If res.data does not map onto LoginResponseData, the result is null and hasToken is
        // false.
        val loginData = runCatching {
            Gson().fromJson(Gson().toJson(res.data), LoginResponseData::class.java)
        }.getOrNull()
        val hasToken = !loginData?.access_token.isNullOrBlank()
        AppLogUtils.d("REGISTER_FLOW", "phone register success, hasToken=$hasToken contact=${phone.value.take(4)}***")
        if (hasToken) {
            UserStore.saveLoginData(context, res.data)
            AppLogUtils.d("REGISTER_FLOW", "phone register token saved, tokenBlank=${UserStore.getToken(context).isBlank()}")
        } else {
            AppLogUtils.w("REGISTER_FLOW", "phone register success but token missing, continue to profile")
        }
        Toast.makeText(context, registerSuccess, Toast.LENGTH_SHORT).show()
        delay(1200)
        SetPassword.setProfileButton(1)
        // These pops are best-effort, so a failure in either still lets navigate run.
        runCatching { navController.popBackStack("LOGIN_ACCOUNT", true, false) }
        runCatching { navController.popBackStack("LOGIN_PHONE_SMS", true, false) }
        // Popping up to REGISTER inclusively drops the registration screen, so back does not
        // return to it.
        navController.navigate("USER_PROFILE") {
            popUpTo("REGISTER") { inclusive = true }
            launchSingleTop = true
        }
    } else {
        resError.value = res.msg
    }
}
