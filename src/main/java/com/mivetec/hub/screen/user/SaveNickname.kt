/*
 * Sends the nickname with surrounding whitespace trimmed. On a 200 response it stores the nickname
 * under userName, which completeMergedProfile reads first, then refreshes user info and pops the
 * screen. Otherwise it shows a failure toast with the server's msg.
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

suspend fun saveNickname(
    context: Context,
    prefs: SharedPreferences?,
    toastOpSuccess: String,
    navController: NavController,
    toastOpFailed: String,
    saving: MutableState<Boolean>,
    nickname: MutableState<String>
) {
    saving.value = true
    val params = linkedMapOf(
        "nickname" to nickname.value.trim()
    )
    val body = Service.userUserProfileUpdate(context, Gson().toJson(params))
    // Cleared before the branch, so the saving indicator stops whether or not the request
    // succeeded.
    saving.value = false
    if (body.code == 200) {
        prefs!!.edit {
            putString("userName", nickname.value)
        }
        UserStore.getUserInfo(context, "profile_set_nickname")
        Toast.makeText(context, toastOpSuccess, Toast.LENGTH_SHORT).show()
        navController.popBackStack()
    } else {
        Toast.makeText(context, toastOpFailed + body.msg, Toast.LENGTH_SHORT).show()
    }
}
