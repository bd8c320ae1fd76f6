/*
 * Runs an email login through the same request call as the code login: a 200 response saves the
 * login data and pops back to before login, and any other code writes an error string into
 * resError.
 */
package com.mivetec.hub.screen.login

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.utils.LoginHelper

internal suspend fun loginEmailResult(context: Context, requestData: String, navController: NavController, loginFailedText: String, sendExceptionText: String, resError: MutableState<String>) {
    try {
        val responseFromJson = Service.userLoginCommon(context, requestData)
        if (responseFromJson.code == 200) {
            // 保存登录数据
            UserStore.saveLoginData(context, responseFromJson.data)
            LoginHelper.popBackToBeforeLogin(navController)
        } else {
            resError.value = loginFailedText + responseFromJson.msg
        }
    } catch (e: Exception) {
        // Exceptions from the request are caught here instead of reaching the caller's coroutine,
        // and the exception's own message is preferred over sendExceptionText.
        resError.value = e.localizedMessage ?: sendExceptionText
    }
}
