/*
 * Runs an account login request and routes the user on success, while any server message or
 * exception text goes into resError for the screen to show. On code 200 the raw data is stored
 * first, then round-tripped through Gson into LoginResponseData so the user's sex and birthday can
 * be read.
 */
package com.mivetec.hub.screen.login

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.model.LoginResponseData
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.utils.LoginHelper

internal suspend fun accountLoginResult(context: Context, requestData: String, navController: NavController, sendException: String, resError: MutableState<String>) {
    try {
        val responseFromJson = Service.userLoginCommon(context, requestData)
        if (responseFromJson.code == 200) {
            UserStore.saveLoginData(context, responseFromJson.data)
            val loginDataAny: Any? = responseFromJson.data
            val json = Gson().toJson(loginDataAny)
            // A parse failure gives null, so both checks below are false and the user goes
            // straight back instead of to the profile screen.
            val loginData = try {
                Gson().fromJson(json, LoginResponseData::class.java)
            } catch (e: Exception) {
                null
            }
            // 性别或生日未填写时先去完善资料
            val needSex = loginData?.user?.sex == 0
            val needBirthday = loginData?.user?.birthday == 0L
            if (needSex || needBirthday) {
                SetPassword.setPhone(loginData?.user?.contact ?: "")
                SetPassword.setProfileButton(1)
                navController.navigate("USER_PROFILE") {
                    // Removing the login screen from the back stack keeps back navigation from
                    // returning to it after login.
                    popUpTo("LOGIN_ACCOUNT") { inclusive = true }
                    launchSingleTop = true
                }
            } else {
                LoginHelper.popBackToBeforeLogin(navController)
            }
        } else {
            resError.value = responseFromJson.msg
        }
    } catch (e: Exception) {
        resError.value = e.localizedMessage ?: sendException
    }
}
