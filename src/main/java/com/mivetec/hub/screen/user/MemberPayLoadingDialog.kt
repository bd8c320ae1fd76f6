/*
 * Shows a modal loading dialog with a spinner and a localized loading label whenever visible is
 * true, and shows nothing otherwise. Colors are picked from the current theme's background
 * brightness, so the dialog follows light and dark themes without extra parameters. The user
 * cannot close the dialog, so the caller ends it by passing visible as false.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.mivetec.hub.R

@Composable
fun MemberPayLoadingDialog(visible: Boolean) {
  if (!visible) return
  // Luminance runs from 0 to 1, so a value above 0.5 counts the background as light and selects
  // the light palette below.
  val isLight = MaterialTheme.colorScheme.background.luminance() > 0.5f
  val dialogSurface = if (isLight) Color(0xFFF6F7FA) else Color(0xFF4A4E53)
  val progressColor = if (isLight) Color(0xFF0A84FF) else Color(0xFF007BFF)
  val textColor = if (isLight) Color(0xFF111418) else Color.White
  val loadingText = stringResource(R.string.loading_ellipsis)
  // The empty dismiss callback and both dismiss flags set to false stop back presses and outside
  // taps from closing the dialog.
  Dialog(
      onDismissRequest = { },
      properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
  ) {
    Surface(
        modifier = Modifier.padding(24.dp),
        shape = RoundedCornerShape(24.dp),
        color = dialogSurface,
    ) {
      Row(
          modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.CenterVertically
      ) {
        CircularProgressIndicator(
            modifier = Modifier.size(40.dp),
            color = progressColor,
        )
        Spacer(Modifier.width(16.dp))
        Text(
            text = loadingText,
            color = textColor,
            fontSize = 18.sp,
            style = MaterialTheme.typography.bodyMedium,
        )
      }
    }
  }
}
