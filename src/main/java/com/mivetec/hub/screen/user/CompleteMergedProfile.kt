/*
 * Submits a combined nickname, gender and birthday update, reading each value from
 * SharedPreferences first and falling back to the in-memory User. If needShow is not 1 or the
 * payload is empty, it pops the back stack without sending a request. A 200 response refreshes
 * user info through UserStore and leaves the screen, while any other code shows a toast and stays.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service

suspend fun completeMergedProfile(
    prefs: SharedPreferences,
    context: Context,
    toastOpFailed: String,
    navController: NavController,
    needShow: MutableIntState,
    user: MutableState<User?>,
    submittingMergedProfile: MutableState<Boolean>
) {
    if (needShow.intValue != 1) {
        navController.popBackStack()
        return
    }

    val nickname = prefs.getString("userName", null) ?: user.value?.nickname
    val gender = prefs.getInt("gender", user.value?.sex ?: 0)
    // Zero, the default for a missing key, becomes null, so the chain next tries the birthday
    // string and then a positive User birthday.
    val savedBirthdayMillis = prefs.getLong("birthday_millis", 0L).takeIf { it > 0 }
    val birthday =
        savedBirthdayMillis
            ?: formatBirthdayToMillis(prefs.getString("birthday", null))
            ?: user.value
                ?.birthday
                ?.takeIf { it > 0 }
    val profile =
        buildMergedProfilePayload(
            nickname,
            gender,
            birthday
        )

    if (profile.isEmpty()) {
        navController.popBackStack()
        return
    }

    submittingMergedProfile.value = true
    val body = Service.userUserProfileUpdate(context, Gson().toJson(profile))
    submittingMergedProfile.value = false
    if (body.code != 200) {
        Toast.makeText(context, toastOpFailed + "：" + body.msg, Toast.LENGTH_SHORT).show()
        return
    }

    UserStore.getUserInfo(context, "profile_complete_merged_submit")
    navController.popBackStack()
}
