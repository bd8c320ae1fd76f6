/*
 * Builds a confirmation screen on the dark column background, with a top bar, a title, a
 * description, an optional feedback number and a done button. The feedback number arrives as a
 * plain string. When it is not blank, tapping it copies it to the system clipboard and shows a
 * short toast. The top-bar title and the done-button label are shared lambdas from
 * FeedbackSuccessScreenContent.
 */
package com.mivetec.hub.screen.feedback

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.BackButton
import com.mivetec.hub.R
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark

/**
 * Shown after a feedback is submitted (FEEDBACK_SUCCESS?feedbackNo=). The feedback number can be
 * copied; "done" goes back to where the feedback was opened from.
 */
@Composable
fun FeedbackSuccessScreen(navController: NavController, feedbackNo: String) {
    // The context is captured during composition because the click handler below needs it for the
    // clipboard service and the toast.
    val context = LocalContext.current
    // stringResource is composable and cannot be called inside the click lambda, so the toast text
    // is resolved here ahead of time.
    val copiedText = stringResource(R.string.feedback_no_copied)
    ColumnBackgroundDark(navController = navController) {
        CenterAlignedTopAppBar(
            title = FeedbackSuccessScreenContent.feedbackTitleText,
            navigationIcon = { BackButton(navController) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 48.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.feedback_success_title),
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Medium,
                fontSize = MaterialTheme.typography.titleMedium.fontSize
            )
            // The description is drawn at 70% alpha, which makes it dimmer than the title above
            // it.
            Text(
                text = stringResource(R.string.feedback_success_desc),
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                fontSize = MaterialTheme.typography.bodyMedium.fontSize
            )
            // A blank number, whether empty or only whitespace, hides the row completely, so an
            // empty value is never copied.
            if (feedbackNo.isNotBlank()) {
                Text(
                    text = stringResource(R.string.feedback_no_label) + " " + feedbackNo,
                    modifier = Modifier.clickable {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The clip holds only the number, without the label prefix that is shown
                        // on screen.
                        cm.setPrimaryClip(ClipData.newPlainText("feedback_no", feedbackNo))
                        Toast.makeText(context, copiedText, Toast.LENGTH_SHORT).show()
                    },
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize
                )
            }
            // The width is 80% of the padded column. For example, a 360dp screen leaves 312dp
            // after the 24dp side padding, so the button is about 250dp wide.
            Button(
                onClick = { navController.popBackStack() },
                modifier = Modifier
                    .padding(top = 36.dp)
                    .fillMaxWidth(0.8f)
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                content = FeedbackSuccessScreenContent.doneButtonText
            )
        }
    }
}
