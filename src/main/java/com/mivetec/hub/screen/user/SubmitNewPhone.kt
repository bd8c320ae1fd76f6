package com.mivetec.hub.screen.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import kotlinx.coroutines.delay

/**
 * Submits the new number with its code. A rejected request and a thrown exception both end up in
 * codeError.
 */
suspend fun submitNewPhone(
    appContext: Context,
    modifySuccessRelogin: String,
    navController: NavController,
    sendException: String,
    loggingIn: MutableState<Boolean>,
    phone: MutableState<String>,
    code: MutableState<String>,
    codeError: MutableState<String>
) {
    try {
        loggingIn.value = true
        val params: HashMap<String, String> = hashMapOf()
        params["contact"] = phone.value
        params["verification_code"] = code.value
        val ret = Gson().toJson(params)
        // The new number is bound to the account with its code (the send-code endpoint only sends
        // codes).
        val resp =
            Service.userBindPhone(appContext, ret)

        // This is reset before the result check so the busy flag clears on both success and a
        // non-200 reply.
        loggingIn.value = false
        if (resp.code == 200) {
            Toast.makeText(
                appContext,
                modifySuccessRelogin,
                Toast.LENGTH_SHORT
            ).show()
            // The session is dropped so the user has to log in again with the new number
            UserStore.clear(appContext)
            delay(200)
            navController.navigate("USER_CENTER")
        } else codeError.value = resp.msg
    } catch (e: Exception) {
        loggingIn.value = false
        // Falls back to sendException when the exception carries no message.
        codeError.value = e.localizedMessage ?: sendException
    }
}
