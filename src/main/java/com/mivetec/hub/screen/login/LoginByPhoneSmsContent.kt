/*
 * Provides the SMS login screen's two empty top-bar slots and its button label, which shows the
 * login_or_register string in white at labelMedium size.
 */
package com.mivetec.hub.screen.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R

internal val loginByPhoneSmsTopBarEmpty: @Composable () -> Unit = {
}

internal val loginByPhoneSmsTopBarActions: @Composable RowScope.() -> Unit = {
}

/**
 * stringResource resolves against the current configuration on each composition, so the label
 * follows a change of locale.
 */
internal val loginByPhoneSmsButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.login_or_register),
        color = Color.White,
        fontSize = MaterialTheme.typography.labelMedium.fontSize
    )
}
