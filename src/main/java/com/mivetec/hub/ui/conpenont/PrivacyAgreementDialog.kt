/*
 * Shows a consent dialog whose message has two clickable spans that navigate through the given
 * NavController to the USER_AGREEMENT and PRIVACY_POLICY routes. Text and link colors come from
 * the system night-mode flag. The dialog is passed visible = true, so the caller shows or hides it
 * by composing this function or not. Confirm calls onRequestEnable, while both cancel and dismiss
 * call onDismissRequest.
 */
package com.mivetec.hub.ui.conpenont

import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.navigation.NavController
import com.mivetec.hub.R

/**
 * Privacy agreement dialog.
 * "User Agreement" and "Privacy Policy" are clickable and navigate via NavController.
 */
@Composable
fun PrivacyAgreementDialog(
    onDismissRequest: () -> Unit,
    onRequestEnable: () -> Unit,
    navController: NavController
) {
    val context = LocalContext.current
    // Night mode is read from the system uiMode bits rather than from MaterialTheme, so an in-app
    // theme override does not change these colors.
    val isDarkTheme = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    val contentTextColor = Color(if (isDarkTheme) 0xFFD1D5DB else 0xFF374151)
    val linkColor = Color(if (isDarkTheme) 0xFF60A5FA else 0xFF2563EB)

    // Build content with clickable links
    val annotatedContent = buildAnnotatedString {
        // The parts are appended in the order prefix, link, connector, link, suffix, so the string
        // resources must read as one sentence in that order.
        append(stringResource(R.string.privacy_agreement_prefix))
        withLink(LinkAnnotation.Clickable(
            tag = "agg",
            linkInteractionListener = remember(navController) {
                LinkInteractionListener {
                    navController.navigate("USER_AGREEMENT")
                }
            },
            styles = TextLinkStyles(SpanStyle(color = linkColor))
        )) {
            append(stringResource(R.string.user_agreement_title))
        }
        append(stringResource(R.string.privacy_agreement_and))
        withLink(LinkAnnotation.Clickable(
            tag = "egg",
            linkInteractionListener = remember(navController) {
                LinkInteractionListener {
                    navController.navigate("PRIVACY_POLICY")
                }
            },
            styles = TextLinkStyles(SpanStyle(color = linkColor))
        )) {
            append(stringResource(R.string.privacy_policy_title))
        }
        append(stringResource(R.string.privacy_agreement_suffix))
    }

    // message is left empty because messageContent supplies the annotated text instead.
    AppActionDialog(
        visible = true,
        title = stringResource(R.string.privacy_agreement_title),
        message = "",
        messageContent = {
            Text(
                text = annotatedContent,
                color = contentTextColor,
                fontSize = MaterialTheme.typography.bodyMedium.fontSize,
            )
        },
        confirmText = stringResource(R.string.agree_and_login),
        cancelText = stringResource(R.string.reject),
        onDismissRequest = onDismissRequest,
        onConfirmClick = onRequestEnable,
        onCancelClick = onDismissRequest
    )
}
