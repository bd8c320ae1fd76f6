/*
 * Sends the contact and code type as JSON to Service.getPhoneCode, then clears the sending state
 * and, on code 200, marks the code sent and counts 60 seconds down for resend; any other code or
 * an exception becomes an error message.
 */
package com.mivetec.hub.ui.conpenont

import android.content.Context
import com.google.gson.Gson
import com.mivetec.hub.R
import com.mivetec.hub.network.Service
import kotlinx.coroutines.delay

suspend fun sendPhoneCode(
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
            for (i in 60 downTo 1) {
                resendSec(i)
                delay(1000)
            }
            resendSec(0)
        } else {
            setCodeError(response.msg)
        }
    } catch (e: Exception) {
        // sending(false) is repeated here because an exception from the request skips the call on
        // the success path.
        sending(false)
        // Falls back to the send_exception string resource when the exception has no localized
        // message.
        setCodeError(e.localizedMessage ?: context.getString(R.string.send_exception))
    }
}
