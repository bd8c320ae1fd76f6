/*
 * Forwards a login-state refresh for the given activity to HomeViewModel.
 */
package com.mivetec.hub.screen.home

import androidx.activity.ComponentActivity

fun refreshLoginState(viewModel: HomeViewModel, activity: ComponentActivity) {
    viewModel.refreshLoginState(activity)
}
