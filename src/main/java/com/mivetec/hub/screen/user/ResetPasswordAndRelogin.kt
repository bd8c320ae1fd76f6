/*
 * Sends a password reset request, and on code 200 shows the success text, waits 200 ms and
 * navigates to USER_CENTER. loggingIn is true only while the request is running. A non-200 code or
 * a thrown exception is written into resError for the caller to display.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.mivetec.hub.network.Service
import kotlinx.coroutines.delay

internal suspend fun resetPasswordAndRelogin(
    context: Context,
    data: String,
    modifySuccessRelogin: String,
    navController: NavController,
    operationFailed: String,
    sendExceptionText: String,
    loggingIn: MutableState<Boolean>,
    resError: MutableState<String>,
) {
    try {
        loggingIn.value = true
        val result = Service.userResetPasswordCommon(context, data)
        loggingIn.value = false
        if (result.code == 200) {
            Toast.makeText(context, modifySuccessRelogin, Toast.LENGTH_SHORT).show()
            delay(200)
            navController.navigate("USER_CENTER")
        } else {
            // The failure text is the given prefix followed directly by the server message.
            resError.value = operationFailed + result.msg
        }
    } catch (e: Exception) {
        // This reset is needed too, because an exception from the request skips the earlier one.
        loggingIn.value = false
        resError.value = e.localizedMessage ?: sendExceptionText
    }
}
