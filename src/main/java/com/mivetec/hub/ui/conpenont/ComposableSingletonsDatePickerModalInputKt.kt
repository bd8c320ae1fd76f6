package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R

/**
 * The RowScope receivers let each label fill a row slot, shown with default text styling.
 */
@Suppress("ktlint:standard:function-naming")
object `ComposableSingletons$DatePickerModalInputKt` {
    internal val `lambda$-1388492649`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(id = R.string.ok))
        }

    internal val `lambda$-1933365223`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(id = R.string.cancel))
        }
}
