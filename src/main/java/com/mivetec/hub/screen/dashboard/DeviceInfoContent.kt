/*
 * Supplies the device info screen's title, drawn in the theme's onBackground color, along with an
 * actions lambda that needs a Row scope but adds nothing to it.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.mivetec.hub.R

public object DeviceInfoContent {
  internal val deviceInfoTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.device_info),
            color = MaterialTheme.colorScheme.onBackground
        )
    }

  internal val deviceInfoTopBarActions: @Composable RowScope.() -> Unit = {}
}
