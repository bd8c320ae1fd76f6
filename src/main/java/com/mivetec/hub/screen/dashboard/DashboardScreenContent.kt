/*
 * Keeps the dashboard's composable slot content as lambdas held once by a singleton object, so
 * every caller passes the same reference on each recomposition. The set covers empty placeholders,
 * arrow icons, a delete label, a failure message and two connection status rows. Both status rows
 * pair a 10dp filled circle with a blue link-style label: red means not connected, green means
 * connected. Lambdas with a RowScope receiver can only be invoked from inside a Row scope, where
 * their children are placed left to right.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.HubDashboardTextStyles
import com.mivetec.hub.ui.theme.HubMemberTextStyles

public object DashboardScreenContent {
  /**
   * Renders nothing, so a title slot given this lambda stays empty.
   */
  internal val emptyTopBarTitle: @Composable () -> Unit = {
  }

  internal val emptyTopBarActions: @Composable RowScope.() -> Unit = {
  }

  /**
   * Color.Unspecified draws the drawable in its own colors instead of tinting it, and a null
   * contentDescription leaves the arrow unannounced by screen readers.
   */
  internal val arrowRightIcon: @Composable RowScope.() -> Unit = {
    Icon(
                            painter = painterResource(R.drawable.ic_arrow_right),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color.Unspecified
                        )
  }

  /**
   * Uses the theme's error color, so the label follows the active color scheme.
   */
  internal val deleteDeviceButtonText: @Composable RowScope.() -> Unit = {
    Text(
                    text = stringResource(R.string.delete_device),
                    color = MaterialTheme.colorScheme.error,
                    style = HubMemberTextStyles.bodyMuted14
                )
  }

  /**
   * Surface requires a content lambda; this empty one leaves the 10dp circle as a plain red dot.
   */
  internal val emptyRedDotContent: @Composable () -> Unit = {
  }

  /**
   * The order is dot, then an 8dp gap, then the label; copy() on connectionLink14 swaps only the
   * color to blue and keeps the style's other attributes.
   */
  internal val disconnectedStatusRow: @Composable RowScope.() -> Unit = {
                Surface(
                    modifier = Modifier.size(10.dp),
                    shape = CircleShape,
                    color = Color.Red,
                    content = emptyRedDotContent
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.click_to_connect),
                    style = HubDashboardTextStyles.connectionLink14.copy(color = Color.Blue)
                )
            }

  /**
   * Plays the same role for the green dot that emptyRedDotContent plays for the red one.
   */
  internal val emptyGreenDotContent: @Composable () -> Unit = {
  }

  /**
   * Same layout as disconnectedStatusRow with a green dot. Keep the sizes and gap equal so the row
   * does not shift when the status changes.
   */
  internal val connectedStatusRow: @Composable RowScope.() -> Unit = {
                Surface(
                    modifier = Modifier.size(10.dp),
                    shape = CircleShape,
                    color = Color.Green,
                    content = emptyGreenDotContent
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.connected),
                    style = HubDashboardTextStyles.connectionLink14.copy(color = Color.Blue)
                )
            }

  /**
   * Uses onPrimary, the theme color for content drawn on primary surfaces, so it is readable only
   * over a primary-colored background.
   */
  internal val connectionFailedText: @Composable RowScope.() -> Unit = {
    Text(
                text = stringResource(R.string.connection_failed_or_device_powered_on),
                color = MaterialTheme.colorScheme.onPrimary,
                style = HubMemberTextStyles.bodyMuted14
            )
  }

  /**
   * Same arrow as arrowRightIcon: 16dp and untinted.
   */
  internal val arrowRightIcon2: @Composable RowScope.() -> Unit = {
    Icon(
                painter = painterResource(R.drawable.ic_arrow_right),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.Unspecified
            )
  }

  /**
   * Renders nothing inside its Row scope, so the slot gets no children.
   */
  internal val emptyRowContent: @Composable RowScope.() -> Unit = {
  }
}
