/*
 * Syncs the stored token, then sends a user flagged with the msg "needBindPhone" to phone binding
 * and every other case back to the screen before login.
 */
package com.mivetec.hub.screen.login

import android.content.Context
import androidx.navigation.NavController
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.utils.LoginHelper

internal fun accountSyncAndRoute(context: Context, msg: String, navController: NavController) {
    UserStore.syncToken(context)
    if (msg == "needBindPhone") {
        navController.navigate("BIND_PHONE") { launchSingleTop = true }
    } else {
        LoginHelper.popBackToBeforeLogin(navController)
    }
}
