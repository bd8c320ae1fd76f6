/*
 * Supplies ready-made composable slot lambdas for an account deactivation screen: title text, an
 * empty top-bar actions slot and a button caption, each reading the account_deactivate string.
 * Callers pass these values into layouts that expect composable content, and the lambdas read
 * theme values only when composed.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

object AccountDeactivateContent {

    internal val deactivateTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource(com.mivetec.hub.R.string.account_deactivate),
            color = MaterialTheme.colorScheme.onBackground,
        )
    }

    // Empty actions slot of the top app bar.
    internal val deactivateTopBarActions: @Composable RowScope.() -> Unit = {
    }

    /**
     * White caption sized from titleMedium; the RowScope receiver lets it go straight into
     * Row-based content slots such as a button's.
     */
    internal val deactivateButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(com.mivetec.hub.R.string.account_deactivate),
            color = Color.White,
            fontSize = MaterialTheme.typography.titleMedium.fontSize,
        )
    }

    internal val deactivateTitleText2: @Composable () -> Unit = {
        Text(
            text = stringResource(com.mivetec.hub.R.string.account_deactivate),
            color = MaterialTheme.colorScheme.onBackground,
        )
    }

    // Empty actions slot of the top app bar.
    internal val deactivateTopBarActions2: @Composable RowScope.() -> Unit = {
    }

    /**
     * Same string and white color as deactivateButtonText; only the font size differs, taken from
     * labelMedium instead of titleMedium.
     */
    internal val deactivateButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(com.mivetec.hub.R.string.account_deactivate),
            color = Color.White,
            fontSize = MaterialTheme.typography.labelMedium.fontSize,
        )
    }
}
