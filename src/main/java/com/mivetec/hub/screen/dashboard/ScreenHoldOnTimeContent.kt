/*
 * Supplies a custom slider thumb as a 32dp untinted icon, shaped as the composable thumb slot that
 * is handed the slider's SliderState.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.mivetec.hub.R

public object ScreenHoldOnTimeContent {
  /**
   * The SliderState argument is ignored, so the thumb looks the same at every value and while it
   * is being dragged.
   */
  internal val sliderThumbIcon: @Composable (SliderState) -> Unit = { _ ->
                Icon(
                    painter = painterResource(R.drawable.ic_slider_thumb),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = Color.Unspecified
                )
            }
}
