/*
 * Two empty top-bar slots for the login screen, and invoking either draws nothing.
 */
package com.mivetec.hub.screen.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val loginScreenTopBarEmpty: @Composable () -> Unit = {
}

internal val loginScreenTopBarActions: @Composable RowScope.() -> Unit = {
}
