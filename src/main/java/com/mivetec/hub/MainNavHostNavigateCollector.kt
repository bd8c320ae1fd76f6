/*
 * On each Unit emission, navigates to the login-account route and clears the existing back stack.
 */
package com.mivetec.hub

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class MainNavHostNavigateCollector<T>(
    private val navController: NavHostController,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        navController.navigate(MainRoute.LOGIN_ACCOUNT.name) {
            // inclusive also pops the start destination, which leaves login as the only entry.
            popUpTo(navController.graph.startDestinationId) { inclusive = true }
            launchSingleTop = true
        }
    }
}
