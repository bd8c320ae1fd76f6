/*
 * Shows a centred consent row with a circular checkbox and two bracketed terms labels, and, while
 * privacyShow is true, a confirm dialog whose text links to the user agreement and privacy policy
 * screens. Agreement and dialog visibility are owned by the caller: this code reads privacyAgree
 * and privacyShow and reports changes through agreeChange and setPrivacyShow. The shown code only
 * ever passes true to setPrivacyShow, so hiding the dialog again is up to the caller.
 */
package com.mivetec.hub.screen.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.mivetec.hub.R
import com.mivetec.hub.ui.conpenont.AppConfirmDialog
import com.mivetec.hub.ui.conpenont.CircularCheckbox

/**
 * 协议同意
 * @param privacyAgree 是否同意隐私政策
 * @param privacyShow 是否展示隐私政策协议
 * @param agreeChange 同意发生变化
 * @param setPrivacyShow 设置是否展示隐私政策
 * @param navController 导航
 */
@Composable
fun LoginPrivacyAgree(
    privacyAgree: Boolean = false,
    privacyShow: Boolean = false,
    agreeChange: (Boolean) -> Unit,
    setPrivacyShow: (Boolean) -> Unit,
    navController: NavController,
) {
    // The dialog stays on screen for as long as the caller keeps privacyShow true, including after
    // confirm or cancel fire.
    if (privacyShow) {
        AppConfirmDialog(
            title = stringResource(R.string.privacy_agreement_title),
            content = buildAnnotatedString {
                append(stringResource(R.string.privacy_agreement_prefix))
                // withLink attaches the clickable annotation and blue style only to the text
                // appended inside its block, so the prefix and suffix stay plain.
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "user_agreement",
                        styles = TextLinkStyles(
                            style = SpanStyle(color = Color(0xFF0067D6))
                        ),
                        linkInteractionListener = remember(navController) {
                            LinkInteractionListener {
                                // The route string has to match a destination registered in the
                                // navigation graph; otherwise navigate throws an
                                // IllegalArgumentException.
                                navController.navigate("USER_AGREEMENT")
                            }
                        }
                    )
                ) {
                    append(stringResource(R.string.user_agreement_title))
                }
                // This connective string is the same resource the checkbox row uses between its
                // two labels.
                append(stringResource(R.string.privacy_agreement_and))
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "privacy_policy",
                        styles = TextLinkStyles(
                            style = SpanStyle(color = Color(0xFF0067D6))
                        ),
                        linkInteractionListener = remember(navController) {
                            LinkInteractionListener {
                                navController.navigate("PRIVACY_POLICY")
                            }
                        }
                    )
                ) {
                    append(stringResource(R.string.privacy_policy_title))
                }
                // The five appends run in reading order: prefix, agreement link, connective,
                // policy link, suffix, which build one sentence.
                append(stringResource(R.string.privacy_agreement_suffix))
            },
            confirmText = stringResource(R.string.agree_and_login),
            cancelText = stringResource(R.string.reject),
            onConfirm = remember(agreeChange) { { agreeChange(true) } },
            onCancel = remember(agreeChange) { { agreeChange(false) } }
        )
    }
    // 勾选框
    Row(
        modifier = Modifier
            .padding(top = 24.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The handler negates the current value, so an unchecked box sends agreeChange(true).
        // Keying remember on privacyAgree rebuilds the lambda after each change; without that key
        // it would keep sending the first captured value.
        CircularCheckbox(
            checked = privacyAgree,
            onCheckedChange = remember(privacyAgree, agreeChange) { { agreeChange(!privacyAgree) } },
            size = 16.dp,
            borderWidth = 1
        )
        // This word is not clickable; only the checkbox changes agreement from this row.
        Text(
            stringResource(R.string.agree),
            modifier = Modifier.padding(start = 8.dp, end = 2.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 14.sp
        )
        // Tapping the bracketed label opens the confirm dialog instead of navigating directly.
        Text(
            "《${stringResource(R.string.about_service_terms)}》",
            modifier = Modifier.clickable(
                onClick = remember(setPrivacyShow) { { setPrivacyShow(true) } }
            ),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp
        )
        Text(
            stringResource(R.string.privacy_agreement_and),
            modifier = Modifier.padding(start = 2.dp, end = 2.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 14.sp
        )
        // Uses the same handler as the terms label, so both labels open the same dialog.
        Text(
            "《${stringResource(R.string.about_privacy_policy)}》",
            modifier = Modifier.clickable(
                onClick = remember(setPrivacyShow) { { setPrivacyShow(true) } }
            ),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp
        )
    }
}
