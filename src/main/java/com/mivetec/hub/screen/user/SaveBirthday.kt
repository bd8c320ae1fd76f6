/*
 * Sends a birthday update as epoch millis. Only after a 200 response does it cache the
 * display-formatted date under birthday and the millis under birthday_millis, the keys
 * completeMergedProfile reads, then refresh user info and pop the screen. Any other code shows a
 * failure toast with the server's msg.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import java.time.LocalDate
import java.time.format.DateTimeFormatter

suspend fun saveBirthday(
    millis: Long,
    context: Context,
    prefs: SharedPreferences?,
    toastOpSuccess3: String,
    navController: NavController,
    toastOpFailed3: String,
    saving: MutableState<Boolean>,
    selectedLocalDate: MutableState<LocalDate>,
    displayFormatter: DateTimeFormatter
) {
    saving.value = true
    val params = linkedMapOf("birthday" to millis)
    val body = Service.userUserProfileUpdate(context, Gson().toJson(params))
    // The saving flag is cleared before the result check, so it goes false on both success and
    // failure.
    saving.value = false
    if (body.code == 200) {
        prefs!!.edit {
            putString("birthday", selectedLocalDate.value.format(displayFormatter))
            putLong("birthday_millis", millis)
        }
        UserStore.getUserInfo(context, "profile_set_birthday")
        Toast.makeText(context, toastOpSuccess3, Toast.LENGTH_SHORT).show()
        navController.popBackStack()
    } else {
        Toast.makeText(context, toastOpFailed3 + body.msg, Toast.LENGTH_SHORT).show()
    }
}
