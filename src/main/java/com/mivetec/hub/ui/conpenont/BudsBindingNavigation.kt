/*
 * Navigates the held NavController to the "BINDING" route every time it is invoked.
 */
package com.mivetec.hub.ui.conpenont

import androidx.navigation.NavController

internal class BudsBindingNavigation(private val navController: NavController) : Function0<Unit> {
    override fun invoke() = navController.navigate("BINDING")
}
