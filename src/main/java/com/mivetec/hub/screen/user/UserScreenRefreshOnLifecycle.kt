/*
 * Each run call makes the view model refresh for the held activity.
 */
package com.mivetec.hub.screen.user

import androidx.activity.ComponentActivity

internal class UserScreenRefreshOnLifecycle(
    private val userViewModel: UserScreenViewModel,
    private val activity: ComponentActivity
) {
    fun run() {
        userViewModel.refresh(activity)
    }
}
