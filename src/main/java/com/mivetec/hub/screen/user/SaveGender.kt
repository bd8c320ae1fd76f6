/*
 * Sends the selected gender as the profile field sex, with the integer serialized as a string. On
 * a 200 response it stores the integer under the gender key, refreshes user info through UserStore
 * and pops the screen. Other codes show a toast joining the failure text and the server's msg.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service

suspend fun saveGender(
    context: Context,
    prefs: SharedPreferences?,
    toastOpSuccess2: String,
    navController: NavController,
    toastOpFailed2: String,
    saving: MutableState<Boolean>,
    gender: MutableIntState
) {
    saving.value = true

    val params: Map<String, String> = linkedMapOf(
        "sex" to gender.intValue.toString()
    )

    val body = Service.userUserProfileUpdate(
        context,
        Gson().toJson(params)
    )

    saving.value = false

    // Preferences are written only after the server accepts the change, so a failed request leaves
    // the cached gender untouched.
    if (body.code == 200) {
        prefs!!.edit {
            putInt("gender", gender.intValue)
        }
        UserStore.getUserInfo(context, "profile_set_gender")
        Toast.makeText(context, toastOpSuccess2, Toast.LENGTH_SHORT).show()
        navController.popBackStack()
    } else {
        Toast.makeText(context, toastOpFailed2 + body.msg, Toast.LENGTH_SHORT).show()

    }
}
