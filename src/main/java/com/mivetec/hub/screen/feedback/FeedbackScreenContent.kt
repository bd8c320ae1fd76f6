/*
 * Supplies the feedback form's text slots as stored composable lambdas rather than functions. Each
 * lambda reads its string resource while it is being composed, so the shown text follows the
 * current locale. Callers pass these lambdas straight into the matching title, placeholder and
 * button parameters.
 */
package com.mivetec.hub.screen.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.ExtendedTheme

internal object FeedbackScreenContent {
    internal val feedbackTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.feedback_title)
        )
    }

    /**
     * Draws the hint in the theme's secondary text color at regular W400 weight, at body-medium
     * size.
     */
    internal val feedbackPlaceholderText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.feedback_placeholder),
            color = ExtendedTheme.colors.secondaryText,
            fontSize = MaterialTheme.typography.bodyMedium.fontSize,
            fontWeight = FontWeight.W400
        )
    }

    /**
     * Unlike the feedback hint, this keeps the default color and weight and only sets the
     * body-medium font size.
     */
    internal val contactPlaceholderText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.feedback_contact_placeholder),
            fontSize = MaterialTheme.typography.bodyMedium.fontSize
        )
    }

    /**
     * The RowScope receiver matches a Material button's content slot, so this lambda can be passed
     * there as is.
     */
    internal val submitButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.feedback_submit),
            color = Color.White,
            fontSize = MaterialTheme.typography.bodyMedium.fontSize
        )
    }
}
