/*
 * Each run call forwards to the view model's refresh with the held activity.
 */
package com.mivetec.hub.screen.user

import androidx.activity.ComponentActivity

internal class UserScreenRefreshOnTap(
    private val userViewModel: UserScreenViewModel,
    private val activity: ComponentActivity
) {
    fun run() {
        userViewModel.refresh(activity)
    }
}
