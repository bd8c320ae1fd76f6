/*
 * Supplies the find device screen's title text in the theme's onBackground color, together with an
 * empty RowScope lambda for a slot that must be filled but shows nothing.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.mivetec.hub.R

public object FindDeviceCardContent {
  internal val findDeviceTitleText: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.find_device),
                color = MaterialTheme.colorScheme.onBackground
            )
        }

  internal val findDeviceTopBarActions: @Composable RowScope.() -> Unit = {}
}
