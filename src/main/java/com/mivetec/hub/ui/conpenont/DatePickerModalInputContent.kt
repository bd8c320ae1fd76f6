/*
 * OK and cancel labels are composable lambdas with a RowScope receiver, the shape of a Material 3
 * button's content slot; each reads its text from string resources during composition, so it
 * follows the current locale.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R

@Suppress("ktlint:standard:function-naming")
object DatePickerModalInputContent {
    internal val okButtonText: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(id = R.string.ok))
        }

    internal val cancelButtonText: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(id = R.string.cancel))
        }
}
