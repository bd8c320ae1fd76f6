/*
 * Provides the equalizer card's left and right switch icons, each drawn at 32dp in the drawable's
 * own colors because the tint is Color.Unspecified. Both lambdas take no parameters and are held
 * once by the singleton object, so they fit any plain composable slot.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.mivetec.hub.R

public object EqualizerCardContent {
  internal val switchLeftIcon: @Composable () -> Unit = @Composable {
    // A null contentDescription leaves the icon unannounced by screen readers.
    Icon(
                    painter = painterResource(R.drawable.icon_switch_left),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = Color.Unspecified
                )
  }

  /**
   * Right counterpart of switchLeftIcon, with the same 32dp size and no tint, so both sides match.
   */
  internal val switchRightIcon: @Composable () -> Unit = @Composable {
    Icon(
                    painter = painterResource(R.drawable.icon_switch_right),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = Color.Unspecified
                )
  }
}
