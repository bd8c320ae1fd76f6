/*
 * Groups the nickname edit screen's title, navigation icons, text field decoration and button
 * label as composable lambdas held once by a singleton object. Both icons use onBackground at 80%
 * alpha, so they follow the theme while staying slightly muted. The decoration box wraps whatever
 * inner field the text field hands it.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.HubProfileTextStyles

public object DeviceNameEditScreenContent {
  internal val nicknameTitleText: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.nickname),
                color = MaterialTheme.colorScheme.onBackground
            )
        }

  internal val backIcon: @Composable () -> Unit = @Composable {
                // The tint is onBackground at 0.80 alpha, so it tracks light and dark schemes; no
                // size modifier is set, so Icon's default sizing for the painter applies.
                Icon(
                    painter = painterResource(R.drawable.nav_icon_back_dark),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.80f)
                )
            }

  internal val deviceNameEditTopBarActions: @Composable RowScope.() -> Unit = {
  }

  // Decoration box: places the text field in a full-width, vertically centered row
  internal val textFieldDecorationBox: @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
                Column {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A decoration box must invoke innerTextField exactly once; without this
                        // call no editable field appears on screen.
                        innerTextField()
                    }
                }
            }

  internal val closeIcon: @Composable () -> Unit = @Composable {
                // Uses the same muted onBackground tint as backIcon, again with no explicit size
                // or content description.
                Icon(
                    painter = painterResource(R.drawable.ic_close),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.80f)
                )
            }

  /**
   * maxLines = 1 with Ellipsis cuts a long translation to one line ending in an ellipsis instead
   * of wrapping; the color is a fixed white rather than a theme color.
   */
  internal val completeButtonText: @Composable RowScope.() -> Unit = {
                Text(
                    text = stringResource(R.string.complete),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = HubProfileTextStyles.formButtonLabel16
                )
            }
}
