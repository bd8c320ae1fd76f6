package com.mivetec.hub.screen.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Both members are empty, so a top bar given either shows no actions.
 */
object ForgetPasswordContent {

    // Empty actions slot of the top app bar.
    internal val forgetPasswordTopBarActions: @Composable RowScope.() -> Unit = {
    }

    // Empty actions slot of the top app bar.
    internal val forgetPasswordTopBarAction: @Composable RowScope.() -> Unit = {
    }
}
