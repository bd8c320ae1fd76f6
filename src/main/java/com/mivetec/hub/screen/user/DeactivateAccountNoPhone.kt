/*
 * Deactivates the current account using only a fixed reason and no verification code, then signs
 * the user out locally and returns to the user center. A 200 response shows a toast, unbinds a
 * device if one is stored, and clears the user store, shared preferences, saved device info and
 * both view models' login state. It then navigates after a pause. Any other code, or an exception,
 * only shows a toast.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.screen.home.HomeViewModel
import com.mivetec.hub.utils.LeManagerSafe
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.delay

internal suspend fun deactivateAccountNoPhone(
    context: Context,
    accountDeactivateSuccess: String,
    navController: NavController,
    operationFailed: String,
    operationException: String,
    loading: MutableState<Boolean>,
    userViewModel: UserScreenViewModel,
    homeViewModel: HomeViewModel
) {
    try {
        // The request body is a JSON object whose only key is reason, set to the string "1".
        val params = Gson().toJson(hashMapOf("reason" to "1"))
        loading.value = true
        val body = Service.userUserDeactivate(
            context,
            params
        )
        // loading is also reset in the catch block, because a call that throws never reaches this
        // line.
        loading.value = false
        if (body.code == 200) {
            Toast.makeText(
                context,
                accountDeactivateSuccess,
                Toast.LENGTH_SHORT
            ).apply {
                setGravity(Gravity.CENTER, 0, 0)
            }.show()

            val device = SharedPreferencesUtils.getDeviceInfo(context)
            val address = device?.address
            // Only unbind when a paired device address is stored
            if (device != null && !address.isNullOrBlank()) {
                LeManagerSafe.safeUnbind()
            }
            delay(200L)
            UserStore.clear(context)
            SharedPreferencesUtils.clearAllSharedPreferences(context)
            SharedPreferencesUtils.deleteDeviceInfo(context)
            // runCatching swallows any failure so that navigation still happens; if the first
            // clear throws, the home view model's clear is skipped.
            runCatching {
                userViewModel.clearLoginState()
                homeViewModel.clearLoginState()
            }
            delay(1500L)
            val beforeCurrent = navController.currentBackStackEntry?.destination?.route
            val beforePrev = navController.previousBackStackEntry?.destination?.route
            AppLogUtils.d("NavTrace", "Deactivate(noPhone)->UserCenter BEFORE current=$beforeCurrent prev=$beforePrev")
            // popUpTo removes any existing USER_CENTER entry and everything above it, and
            // launchSingleTop avoids a second copy, so the stack ends with a single USER_CENTER on
            // top.
            navController.navigate("USER_CENTER") {
                popUpTo("USER_CENTER") { inclusive = true }
                launchSingleTop = true
            }
            val afterCurrent = navController.currentBackStackEntry?.destination?.route
            val afterPrev = navController.previousBackStackEntry?.destination?.route
            AppLogUtils.d("NavTrace", "Deactivate(noPhone)->UserCenter AFTER current=$afterCurrent prev=$afterPrev")
        } else {
            Toast.makeText(
                context,
                operationFailed + body.msg,
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        loading.value = false
        // Falls back to the supplied exception text when the exception has no localized message.
        Toast.makeText(
            context,
            e.localizedMessage ?: operationException,
            Toast.LENGTH_SHORT
        ).show()
    }
}
