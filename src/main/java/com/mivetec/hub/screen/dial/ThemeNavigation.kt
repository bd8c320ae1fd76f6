/*
 * Opens the THEME_INFO route for a dial after storing the item in shared preferences and in the
 * view model.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.navigation.NavController
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.utils.SharedPreferencesUtils

fun openThemeInfo(
    navController: NavController,
    viewModel: DialStoreViewModel,
    context: Context,
    item: DialData
) {
    SharedPreferencesUtils.setPendingDialInfo(context, item)
    viewModel.setPendingInfo(item)
    val current = navController.currentBackStackEntry?.destination
    // When THEME_INFO is already on top, it is popped first so navigate builds a new entry instead
    // of launchSingleTop reusing it.
    if (current?.route == "THEME_INFO") {
        navController.popBackStack("THEME_INFO", inclusive = true)
    }
    navController.navigate("THEME_INFO") {
        launchSingleTop = true
    }
}
