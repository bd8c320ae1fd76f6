/*
 * Builds the membership purchase agreement text. It starts with a plain prefix and a bold,
 * clickable membership-agreement link. When includeAutoRenewalAgreement is true, a plain joining
 * word and an auto-renewal link follow. Both links share one style in linkColor. Each click passes
 * the locale-specific URL from MembershipLegalUrls to the matching callback rather than opening it
 * here.
 */
package com.mivetec.hub.utils

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import com.mivetec.hub.R

/**
 * 会员购买页「协议」区：协议名称为粗体 + [linkColor] + 可点击；前缀与「和」不加粗、不用主题色强调。
 */
fun buildMemberPayAgreementAnnotatedString(
    context: Context,
    linkColor: Color,
    includeAutoRenewalAgreement: Boolean,
    onOpenMembershipAgreement: (String) -> Unit,
    onOpenAutoRenewalAgreement: (String) -> Unit,
): AnnotatedString {
    val res = context.resources
    val linkStyle =
        TextLinkStyles(
            style = SpanStyle(color = linkColor, fontWeight = FontWeight.Bold),
        )
    // Both URLs are resolved once, when the string is built, so the string must be rebuilt to
    // reflect a later locale change.
    val membershipUrl = MembershipLegalUrls.membershipAgreementUrl(context)
    val autoRenewUrl = MembershipLegalUrls.autoRenewalAgreementUrl(context)
    return buildAnnotatedString {
        append(res.getString(R.string.member_open_bottom_agreement_prefix))
        withLink(
            LinkAnnotation.Clickable(
                tag = "membership_agreement",
                styles = linkStyle,
                linkInteractionListener = { onOpenMembershipAgreement(membershipUrl) },
            ),
        ) {
            append(res.getString(R.string.member_open_bottom_member_agreement))
        }
        // When this is false, the text ends right after the membership link, with no joining word.
        if (includeAutoRenewalAgreement) {
            append(res.getString(R.string.member_open_bottom_and))
            withLink(
                LinkAnnotation.Clickable(
                    tag = "auto_renewal_agreement",
                    styles = linkStyle,
                    linkInteractionListener = { onOpenAutoRenewalAgreement(autoRenewUrl) },
                ),
            ) {
                append(res.getString(R.string.member_open_bottom_auto_renew_agreement))
            }
        }
    }
}
