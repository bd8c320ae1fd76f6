/*
 * Holds ready-made composable lambdas for row slots. Two slots are empty RowScope lambdas that
 * emit nothing. The third shows the localized complete label as white text.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R

/**
 * The body is empty, so using it in a row adds no child content.
 */
val passwordAlertTopBarSlot1: @Composable RowScope.() -> Unit = {}

val passwordAlertTopBarSlot2: @Composable RowScope.() -> Unit = {}

/**
 * Only the font size is taken from titleMedium, so that style's other attributes, such as weight,
 * are not applied.
 */
val passwordAlertCompleteButton: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.complete),
        color = Color.White,
        fontSize = MaterialTheme.typography.titleMedium.fontSize
    )
}
