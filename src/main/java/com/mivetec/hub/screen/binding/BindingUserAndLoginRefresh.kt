package com.mivetec.hub.screen.binding

import androidx.activity.ComponentActivity
import com.mivetec.hub.screen.home.HomeViewModel
import com.mivetec.hub.screen.user.UserScreenViewModel

/**
 * Refreshes the user data via [UserScreenViewModel.refresh] and the login state via
 * [HomeViewModel.refreshLoginState].
 * Name       ：BindingUserAndLoginRefresh
 * Package    ：com.mivetec.hub.screen.binding
 */
internal class BindingUserAndLoginRefresh(
    private val userViewModel: UserScreenViewModel,
    private val activity: ComponentActivity,
    private val homeViewModel: HomeViewModel
) {
    suspend operator fun invoke() {
        // Runs in sequence: the login refresh starts only after the user refresh returns, and is
        // skipped if that call throws.
        userViewModel.refresh(activity)
        homeViewModel.refreshLoginState(activity)
    }
}
