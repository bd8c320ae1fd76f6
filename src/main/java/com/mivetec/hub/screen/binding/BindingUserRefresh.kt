/*
 * Suspending callable that refreshes user data through UserScreenViewModel.refresh with the stored
 * activity, returning once that call completes.
 */
package com.mivetec.hub.screen.binding

import androidx.activity.ComponentActivity
import com.mivetec.hub.screen.user.UserScreenViewModel

/**
 * Name       ：BindingUserRefresh
 * Package    ：com.mivetec.hub.screen.binding
 */
internal class BindingUserRefresh(
    private val userViewModel: UserScreenViewModel,
    private val activity: ComponentActivity
) {
    suspend operator fun invoke() {
        userViewModel.refresh(activity)
    }
}
