/*
 * Each run call asks the view model to refresh again for the held activity.
 */
package com.mivetec.hub.screen.user

import androidx.activity.ComponentActivity

internal class UserScreenRefreshOnRetry(
    private val userViewModel: UserScreenViewModel,
    private val activity: ComponentActivity
) {
    fun run() {
        userViewModel.refresh(activity)
    }
}
