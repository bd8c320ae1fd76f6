/*
 * Provides composable lambdas in two parallel sets. Each set has a heading text, an empty RowScope
 * slot and a next-step label. The headings use the theme's onBackground color. The labels are
 * white text at the titleMedium font size.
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
 * This lambda has no RowScope receiver, unlike the slots, so any composable scope can call it.
 */
val phoneAlterChangePhoneText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.change_phone),
        color = MaterialTheme.colorScheme.onBackground
    )
}

val phoneAlterTopBarSlot1: @Composable RowScope.() -> Unit = {}

/**
 * Same content as phoneAlterNextStepButton2. Both read the string resource and the theme during
 * composition, so locale and theme changes reach the label.
 */
val phoneAlterNextStepButton1: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.next_step),
        color = Color.White,
        fontSize = MaterialTheme.typography.titleMedium.fontSize
    )
}

val phoneAlterBindNewPhoneText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.bind_new_phone),
        color = MaterialTheme.colorScheme.onBackground
    )
}

/**
 * Emits nothing, like phoneAlterTopBarSlot1.
 */
val phoneAlterTopBarSlot2: @Composable RowScope.() -> Unit = {}

val phoneAlterNextStepButton2: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.next_step),
        color = Color.White,
        fontSize = MaterialTheme.typography.titleMedium.fontSize
    )
}
