/*
 * Gives two button labels showing the refresh_user_info and logout_clear_data strings, as plain
 * Text with theme defaults.
 */
package com.mivetec.hub.screen.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R

/**
 * No colour or size is set, so the enclosing content colour and text style apply, as a Button
 * provides them.
 */
internal val refreshUserInfoButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.refresh_user_info)
    )
}

internal val logoutClearDataButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.logout_clear_data)
    )
}
