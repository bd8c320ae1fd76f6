/*
 * Draws the 72 dp logo for the login screen's top content, with the same drawable and size as the
 * bind-phone success logo.
 */
package com.mivetec.hub.screen.login

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.mivetec.hub.R

/**
 * Unspecified tint keeps the drawable's original colours.
 */
internal val loginTopContentLogoIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_scaning_logo),
        contentDescription = null,
        modifier = Modifier.size(72.dp),
        tint = Color.Unspecified
    )
}
