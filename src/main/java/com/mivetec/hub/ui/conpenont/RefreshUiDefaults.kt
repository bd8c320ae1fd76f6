/*
 * Holds a fixed 56 dp header top offset shared by the refresh UI.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object RefreshUiDefaults {
    val HeaderTopOffset: Dp = 56.dp
}
