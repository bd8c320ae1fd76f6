/*
 * Supplies ready-made composable lambdas for the OTA debug screen, so call sites can pass them
 * straight into Material3 slot parameters. The icon and the spacer share
 * FilterChipDefaults.IconSize and are meant to be swapped by selection state, while the two text
 * lambdas take a RowScope receiver.
 */
package com.mivetec.hub.screen.test

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import com.mivetec.hub.R

internal object OtaDebugScreenContent {
    /**
     * Same size as selectedDoneIcon, so swapping between the two keeps the chip layout unchanged.
     */
    val unselectedIconSpacer: @Composable (() -> Unit) = {
        Spacer(
            modifier = Modifier.size(FilterChipDefaults.IconSize)
        )
    }

    /**
     * The RowScope receiver matches the content slot of a Material3 Button, so this can be passed
     * as that slot unchanged.
     */
    val chooseFileButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "选择文件"
        )
    }

    /**
     * Loads the check drawable from resources and gives it a fixed English content description for
     * accessibility.
     */
    val selectedDoneIcon: @Composable (() -> Unit) = {
        Icon(
            painter = painterResource(id = R.drawable.ic_check),
            contentDescription = "Done icon",
            modifier = Modifier.size(
                size = FilterChipDefaults.IconSize
            )
        )
    }

    val startButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "开始"
        )
    }
}
