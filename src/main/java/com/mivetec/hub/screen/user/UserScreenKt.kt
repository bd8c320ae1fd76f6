package com.mivetec.hub.screen.user

import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import com.mivetec.hub.utils.LoginHelper

// Back-press handling and lifecycle observer setup for the user screen.
private const val BACK_PRESS_WINDOW = 2000L

// Leaves a sub-screen for the user center, or exits the app on a second press within the window.
internal fun handleBackPress(
    navController: NavController,
    activity: ComponentActivity,
    context: Context,
    exitPressAgain: String,
    lastBackPressTime: MutableState<Long>,
) {
    val previousEntry = navController.previousBackStackEntry
    val previousRoute = previousEntry?.destination?.route
    // A null route is never in the set.
    val isInMainTabs = previousRoute in setOf("DASHBOARD", "USER_CENTER", "HOME")

    if (previousEntry != null && !isInMainTabs) {
        navController.navigate("USER_CENTER") {
            // Clears the whole back stack, start destination included, so the user center is left
            // alone; launchSingleTop avoids stacking a second copy.
            popUpTo(navController.graph.startDestinationId) { inclusive = true }
            launchSingleTop = true
        }
        return
    }

    val now = System.currentTimeMillis()
    // A press 1500 ms after the last one finishes the activity; at 2500 ms it only restarts the
    // window.
    if (now - lastBackPressTime.value < BACK_PRESS_WINDOW) {
        activity.finish()
    } else {
        lastBackPressTime.value = now
        Toast.makeText(context, exitPressAgain, Toast.LENGTH_SHORT).show()
    }
}

internal fun DisposableEffectScope.registerLifecycleObserver(
    lifecycleOwner: LifecycleOwner,
    activity: ComponentActivity,
    userId: MutableState<String>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        onLifecycleEvent(activity, userId, event)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops it firing after the screen leaves composition.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

// Warms up the login flow whenever the screen resumes without a signed-in user.
private fun onLifecycleEvent(
    activity: ComponentActivity,
    userId: MutableState<String>,
    event: Lifecycle.Event,
) {
    if (event == Lifecycle.Event.ON_RESUME && userId.value.isEmpty()) {
        LoginHelper.warmup(activity)
    }
}
