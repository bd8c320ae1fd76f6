/*
 * Provides the register screen's title, drawn from the register_account string in onBackground
 * colour, and two action slots that are both empty.
 */
package com.mivetec.hub.screen.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R

internal val registerScreenTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.register_account),
        color = MaterialTheme.colorScheme.onBackground
    )
}

internal val registerScreenTopBarActions: @Composable RowScope.() -> Unit = {
}

/**
 * Empty like the first action slot, so invoking it adds nothing to the row.
 */
internal val registerScreenSecondTopBarActions: @Composable RowScope.() -> Unit = {
}
