/*
 * Provides the text slots for the feedback confirmation view. The title reuses the same string
 * resource as the form screen's title.
 */
package com.mivetec.hub.screen.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.mivetec.hub.R

internal object FeedbackSuccessScreenContent {
    internal val feedbackTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.feedback_title)
        )
    }

    /**
     * Done-button label, typed with a RowScope receiver to fit a button's content slot, in white
     * at body-medium size.
     */
    internal val doneButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(
                R.string.feedback_success_done
            ),
            color = Color.White,
            fontSize = MaterialTheme.typography.bodyMedium.fontSize
        )
    }
}
