/*
 * Renders a 40 dp Google icon in its own colours, with no accessibility label.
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
 * A null contentDescription means screen readers skip the icon, so any label must come from an
 * enclosing element.
 */
internal val loginTypeOtherGoogleIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_google),
        contentDescription = null,
        modifier = Modifier.size(40.dp),
        tint = Color.Unspecified
    )
}
