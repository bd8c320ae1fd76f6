/*
 * A close icon and two button labels are kept as composable lambdas for a device search popup,
 * with the labels taking a RowScope receiver to fit a button's content slot. Colors mostly come
 * from the Material theme, and both labels share titleMedium's font size.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.ExtendedTheme

@Suppress("ktlint:standard:function-naming")
object DeviceSearchPopupContent {
    /**
     * The null contentDescription makes the icon decorative for screen readers, and the
     * onBackground tint keeps it visible in both themes.
     */
    internal val closeIcon: @Composable () -> Unit =
        {
            Icon(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onBackground,
            )
        }

    /**
     * The text is white whatever the theme, unlike the other elements here, which take their
     * colors from the color scheme.
     */
    internal val clickToConnectButtonText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(id = R.string.click_to_connect),
                color = Color.White,
                fontSize = MaterialTheme.typography.titleMedium.fontSize,
            )
        }

    /**
     * In dark theme this label uses onBackground; otherwise it uses the fixed color 0xFF111827
     * rather than a scheme color.
     */
    internal val viewMoreButtonText: @Composable RowScope.() -> Unit =
        {
            val text = stringResource(id = R.string.view_more)
            Text(
                text = text,
                color = if (ExtendedTheme.isDarkTheme()) MaterialTheme.colorScheme.onBackground else Color(0xFF111827),
                fontSize = MaterialTheme.typography.titleMedium.fontSize,
            )
        }
}
