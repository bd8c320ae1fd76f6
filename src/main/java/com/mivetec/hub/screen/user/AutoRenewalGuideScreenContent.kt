/*
 * Provides composable slot content for the auto-renewal guide screen's top bar: a title drawn in
 * the theme's onBackground color and an actions slot that draws nothing.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object AutoRenewalGuideScreenContent {

    /**
     * Resolves the string when composed, so it follows locale changes.
     */
    internal val autoRenewGuideTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource(com.mivetec.hub.R.string.auto_renew_guide_title),
            color = MaterialTheme.colorScheme.onBackground,
        )
    }

    // Empty actions slot of the top app bar.
    internal val autoRenewGuideTopBarActions: @Composable RowScope.() -> Unit = {
    }
}
