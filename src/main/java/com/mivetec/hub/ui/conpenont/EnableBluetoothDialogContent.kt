/*
 * Holds a warning icon as a single stored lambda, so callers get the same instance on each
 * recomposition. It draws popup_icon_warning with a null content description, so accessibility
 * services skip it.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.mivetec.hub.R

@Suppress("ktlint:standard:function-naming")
object EnableBluetoothDialogContent {
    /**
     * Color.Unspecified turns off tinting so the warning drawable keeps its own colors at 74.dp
     * square.
     */
    internal val warningIcon: @Composable () -> Unit =
        {
            Icon(
                painter = painterResource(R.drawable.popup_icon_warning),
                contentDescription = null,
                modifier = Modifier.size(74.dp),
                tint = Color.Unspecified,
            )
        }
}
