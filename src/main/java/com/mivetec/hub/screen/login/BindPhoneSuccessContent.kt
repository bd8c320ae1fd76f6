/*
 * Holds the bind-phone success screen's slot lambdas: two empty top-bar slots, a 72 dp logo, a 40
 * dp link icon, a 36 dp white-tinted icon and a white OK label. Each is a top-level value, so one
 * lambda instance is built once and reused, and none holds state.
 */
package com.mivetec.hub.screen.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivetec.hub.R

internal val bindPhoneSuccessTopBarEmpty: @Composable () -> Unit = {
}

/**
 * Color.Unspecified leaves the drawable's own colours untouched, and a null contentDescription
 * marks the icon as decorative, so accessibility services skip it.
 */
internal val bindPhoneSuccessLogoIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_scaning_logo),
        contentDescription = null,
        modifier = Modifier.size(72.dp),
        tint = Color.Unspecified
    )
}

internal val bindPhoneSuccessTopBarActions: @Composable RowScope.() -> Unit = {
}

internal val bindPhoneSuccessLinkIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_link),
        contentDescription = null,
        modifier = Modifier.size(40.dp),
        tint = Color.Unspecified
    )
}

/**
 * A White tint repaints every opaque pixel of the drawable white, unlike the other icons here,
 * which keep their own colours.
 */
internal val bindPhoneSuccessWeChatIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_weichat),
        contentDescription = null,
        modifier = Modifier
            .size(36.dp)
            .padding(20.dp),
        tint = Color.White
    )
}

internal val bindPhoneSuccessOkText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.ok),
        color = Color.White,
        fontSize = MaterialTheme.typography.labelMedium.fontSize
    )
}
