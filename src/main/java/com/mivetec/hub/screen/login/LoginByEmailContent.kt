/*
 * Holds the email-login slots for two top bars, all left empty, and a white login label sized by
 * labelMedium. The label uses the same string resource as the account screen.
 */
package com.mivetec.hub.screen.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R

internal val loginByEmailTopBarEmpty: @Composable () -> Unit = {
}

internal val loginByEmailTopBarActions: @Composable RowScope.() -> Unit = {
}

/**
 * With labelMedium, this label is smaller than the account screen's titleMedium label, although
 * both show the same text.
 */
internal val loginByEmailButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.login_button),
        color = Color.White,
        fontSize = MaterialTheme.typography.labelMedium.fontSize
    )
}

internal val loginByEmailSecondTopBarEmpty: @Composable () -> Unit = {
}

internal val loginByEmailSecondTopBarActions: @Composable RowScope.() -> Unit = {
}
