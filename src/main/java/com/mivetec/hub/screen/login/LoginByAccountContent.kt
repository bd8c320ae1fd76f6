/*
 * Supplies the account-login screen's slots: an empty title slot, an empty actions slot and a
 * white login button label sized from the theme's titleMedium.
 */
package com.mivetec.hub.screen.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R

internal val loginByAccountTopBarEmpty: @Composable () -> Unit = {
}

internal val loginByAccountTopBarActions: @Composable RowScope.() -> Unit = {
}

/**
 * Uses titleMedium, while the email and SMS button labels use the smaller labelMedium.
 */
internal val loginByAccountButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.login_button),
        color = Color.White,
        fontSize = MaterialTheme.typography.titleMedium.fontSize
    )
}
