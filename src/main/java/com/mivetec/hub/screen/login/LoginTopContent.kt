/*
 * Renders the login header as a centered column holding a solid blue 120 dp circle, a 16 dp gap
 * and one line of caption text. The caption is the given text or, when that is blank, the app name
 * resource.
 */
package com.mivetec.hub.screen.login

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.mivetec.hub.R

@Composable
fun LoginTopContent(
    navController: NavController,
    text: String = "QYSound",
    fontSize: Int = 28
) {
    // 文本为空白时回退到应用名称
    val displayText = text.takeIf { it.isNotBlank() } ?: stringResource(R.string.app_name)
    // Padding is applied before fillMaxWidth, so the column spans the full width minus a 4 dp
    // inset on each side.
    Column(
        modifier = Modifier
            .padding(4.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The Surface has no content, so it draws only the filled circle.
        Surface(
            modifier = Modifier
                .size(120.dp)
                .padding(horizontal = 0.dp, vertical = 0.dp),
            shape = CircleShape,
            color = Color(0xFF007BFF)
        ) {
        }
        Spacer(modifier = Modifier.height(16.dp))
        // The integer fontSize becomes sp, so the default 28 renders as 28.sp and scales with the
        // user's font setting; the color follows the theme's onBackground.
        Text(
            text = displayText,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = fontSize.sp
        )
    }
}
