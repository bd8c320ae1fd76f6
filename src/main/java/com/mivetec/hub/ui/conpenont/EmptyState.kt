/*
 * Placeholder shown when there is nothing to list: a small tinted icon above one line of text,
 * centred in the space it is given. The icon and text colours default to fixed grey-blue values
 * and the text style defaults to the theme's bodyMedium. The caller can override all three.
 */
package com.mivetec.hub.ui.conpenont

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun EmptyState(
    @DrawableRes iconRes: Int,
    text: String,
    modifier: Modifier = Modifier,
    iconTint: Color = Color(0xFF5B6578),
    textColor: Color = Color(0xFF8C93A2),
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    // fillMaxSize comes after the caller's modifier, so any size or padding the caller sets still
    // limits the area the column fills.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon is always 28.dp whatever the drawable's size. Its contentDescription is null,
        // so accessibility services skip it and read only the text.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = iconTint,
        )
        Text(
            text = text,
            color = textColor,
            style = textStyle,
        )
    }
}
