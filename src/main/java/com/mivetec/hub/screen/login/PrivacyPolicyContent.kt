/*
 * Supplies title slots and empty action slots for the privacy-policy screen and three
 * service-terms screens. Each title is a Text in the theme's onBackground colour. The three
 * service-terms titles show the same string, so they differ only in which slot they fill.
 */
package com.mivetec.hub.screen.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R

/**
 * onBackground is read from MaterialTheme during composition, so the title matches whichever
 * colour scheme is active.
 */
internal val privacyPolicyTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.about_privacy_policy),
        color = MaterialTheme.colorScheme.onBackground
    )
}

internal val privacyPolicyTopBarActions: @Composable RowScope.() -> Unit = {
}

internal val serviceTermsTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.about_service_terms),
        color = MaterialTheme.colorScheme.onBackground
    )
}

internal val serviceTermsTopBarActions: @Composable RowScope.() -> Unit = {
}

/**
 * Gives the same output as serviceTermsTitle, and only the value's name differs.
 */
internal val serviceTermsSecondTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.about_service_terms),
        color = MaterialTheme.colorScheme.onBackground
    )
}

internal val serviceTermsSecondTopBarActions: @Composable RowScope.() -> Unit = {
}

internal val serviceTermsThirdTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.about_service_terms),
        color = MaterialTheme.colorScheme.onBackground
    )
}

internal val serviceTermsThirdTopBarActions: @Composable RowScope.() -> Unit = {
}
