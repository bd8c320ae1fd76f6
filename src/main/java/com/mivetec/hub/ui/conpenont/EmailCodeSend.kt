/*
 * Requests a verification code through Service.getPhoneCode and reports the outcome through the
 * caller's callbacks: sending(false) once the call ends, then either hasSent(true) plus a resend
 * countdown on code 200, or the server's message as the error.
 */
package com.mivetec.hub.ui.conpenont

import android.content.Context
import com.google.gson.Gson
import com.mivetec.hub.R
import com.mivetec.hub.network.Service
import kotlinx.coroutines.delay

suspend fun sendEmailCode(
    phone: String,
    codeType: Int,
    context: Context,
    setCodeError: (String) -> Unit,
    hasSent: (Boolean) -> Unit,
    sending: (Boolean) -> Unit,
    resendSec: (Int) -> Unit,
) {
    try {
        val json = Gson().toJson(hashMapOf("contact" to phone, "code_type" to codeType))
        val response = Service.getPhoneCode(context, json)
        sending(false)

        if (response.code == 200) {
            hasSent(true)
            // Emits 60 down to 1 one second apart, then 0, so the calling coroutine stays
            // suspended for about a minute.
            for (i in 60 downTo 1) {
                resendSec(i)
                delay(1000)
            }
            resendSec(0)
        } else {
            setCodeError(response.msg)
        }
    } catch (e: Exception) {
        sending(false)
        setCodeError(e.localizedMessage ?: context.getString(R.string.send_exception))
    }
}
