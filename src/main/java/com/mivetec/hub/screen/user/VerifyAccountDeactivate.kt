/*
 * Deactivates the account using the verification code the user entered, then signs out locally and
 * leaves the deactivation flow for the user center. On a 200 response it shows a toast, unbinds
 * the device, and clears the user store and shared preferences. It then waits, drops focus and
 * hides the keyboard before navigating. Other codes and exceptions only produce a toast, and
 * loading is reset on both paths.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.utils.LeManagerSafe
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.delay

internal suspend fun verifyAccountDeactivate(
    context: Context,
    accountDeactivateSuccess: String,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    navController: NavController,
    operationFailed: String,
    operationException: String,
    code: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        // The code is read from the state at call time and sent with a fixed reason of "1".
        val params = Gson().toJson(hashMapOf("verification_code" to code.value, "reason" to "1"))
        loading.value = true
        val body = Service.userUserDeactivate(
            context,
            params
        )
        loading.value = false
        if (body.code == 200) {
            Toast.makeText(context, accountDeactivateSuccess, Toast.LENGTH_SHORT).apply {
                setGravity(Gravity.CENTER, 0, 0)
            }.show()

            // Unbinds without checking for a stored device address.
            LeManagerSafe.safeUnbind()
            delay(200L)
            
            UserStore.clear(context)
            SharedPreferencesUtils.clearAllSharedPreferences(context)
            delay(2000L)
            // force = true clears focus even when the focused element would otherwise keep it; a
            // null keyboard controller means hiding is skipped.
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            delay(120L)
            val beforeCurrent = navController.currentBackStackEntry?.destination?.route
            val beforePrev = navController.previousBackStackEntry?.destination?.route
            AppLogUtils.d("NavTrace", "DeactivateVerify->UserCenter BEFORE current=$beforeCurrent prev=$beforePrev")
            // The deactivation screens are popped, so Back does not show them again.
            navController.navigate("USER_CENTER") {
                // Pops ACCOUNT_DEACTIVATE and everything above it; without launchSingleTop, a
                // USER_CENTER entry lower in the stack is left in place.
                popUpTo("ACCOUNT_DEACTIVATE") { inclusive = true }
            }
            val afterCurrent = navController.currentBackStackEntry?.destination?.route
            val afterPrev = navController.previousBackStackEntry?.destination?.route
            AppLogUtils.d("NavTrace", "DeactivateVerify->UserCenter AFTER current=$afterCurrent prev=$afterPrev")
        } else {
            Toast.makeText(
                context,
                operationFailed + body.msg,
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        loading.value = false
        Toast.makeText(
            context,
            e.localizedMessage ?: operationException,
            Toast.LENGTH_SHORT
        ).show()
    }
}
