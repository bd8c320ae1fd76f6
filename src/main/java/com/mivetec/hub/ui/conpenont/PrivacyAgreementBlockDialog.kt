/*
 * Shows one privacy-agreement confirmation dialog at a time, built with Compose inside a
 * ComponentDialog, and reports which button the user pressed through the caller's callbacks. show
 * picks a host activity, drops a reference whose host is destroyed, and builds and shows a new
 * dialog unless one is already showing. The private dialog field is the only shared state; show,
 * dismiss, isShowing and the dialog's own dismiss listener all read or clear it. The message text
 * carries three clickable links, and each opens a web page in an external viewer.
 */
package com.mivetec.hub.ui.conpenont

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.activity.ComponentDialog
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.theme.QYSoundTheme
import java.util.Locale

object PrivacyAgreementBlockDialog {
    private const val TAG = "PrivacyAgreementDialog"
    private const val CARRIER_TERMS_URL = "https://wap.cmpassport.com/resources/html/contract.html"

    /**
     * Holds the single live dialog, or null. It is cleared on every dismiss path and when show
     * fails, so a non-null value normally means a dialog was created and not yet dismissed.
     */
    private var dialog: ComponentDialog? = null

    fun show(
        activity: Activity,
        onAgree: () -> Unit,
        onReject: () -> Unit
    ): Boolean {
        val requestedActivityName = activity.javaClass.simpleName
        val topResumedActivity = resolveTopResumedActivity()
        // Prefers the activity found by reflection; otherwise the passed activity is used, which
        // resolveHostActivity returns unchanged on its first check.
        val resolvedActivity = (topResumedActivity ?: resolveHostActivity(activity) ?: activity)
        AppLogUtils.d(
            TAG,
            "[TRACE][SHOW_START] requested=$requestedActivityName, topResumed=${topResumedActivity?.javaClass?.simpleName}, resolved=${resolvedActivity.javaClass.simpleName}"
        )
        if (resolvedActivity.isFinishing || resolvedActivity.isDestroyed) {
            AppLogUtils.w(TAG, "[TRACE][SHOW_SKIP] host invalid: ${resolvedActivity.javaClass.simpleName}")
            return false
        }

        // A dialog's context can wrap its activity, so it is unwrapped to test whether the old
        // host is destroyed; if it is, the stale reference is dropped so it cannot block a new
        // dialog.
        val previousHost = dialog?.let { resolveHostActivity(it.context) }
        if (previousHost != null && previousHost.isDestroyed) dialog = null
        // A second call while a dialog is visible returns true without creating another or
        // replacing the callbacks.
        if (dialog?.isShowing == true) {
            AppLogUtils.d(TAG, "[TRACE][SHOW_OK] already showing")
            return true
        }

        // Example: a uiMode with the night bits set to UI_MODE_NIGHT_YES gives true, and the theme
        // and link colour follow it.
        val isDarkMode =
            (resolvedActivity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        val host = resolvedActivity

        val alertDialog = ComponentDialog(host).apply {
            // Back press and outside taps close the dialog through the dismiss listener only, so
            // neither onAgree nor onReject runs.
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            setContentView(
                ComposeView(host).apply {
                    setContent {
                        QYSoundTheme(dynamicColor = false, darkTheme = isDarkMode) {
                            AppConfirmDialog(
                                title = host.getString(R.string.privacy_agreement_title),
                                content = buildMessageAnnotated(host, isDarkMode = isDarkMode),
                                confirmText = host.getString(R.string.agree_and_login),
                                cancelText = host.getString(R.string.reject),
                                onConfirm = {
                                    dismiss("agree")
                                    onAgree()
                                },
                                onCancel = {
                                    dismiss("reject")
                                    onReject()
                                },
                                onDismissRequest = {
                                    dismiss("dismiss")
                                },
                            )
                        }
                    }
                }
            )
            // Catches dismissals that bypass this object's dismiss, such as cancel by back press
            // or outside touch, so the field does not keep a closed dialog.
            setOnDismissListener {
                AppLogUtils.d(
                    TAG,
                    "[TRACE][DISMISS] reason=system_or_user, host=${host.javaClass.simpleName}"
                )
                dialog = null
            }
        }

        dialog = alertDialog

        // show can throw when the host window is not usable; the field is reset so a later call
        // can try again, and false tells the caller nothing is on screen.
        try {
            alertDialog.show()
            AppLogUtils.d(TAG, "[TRACE][SHOW_OK] alertDialog host=${resolvedActivity.javaClass.simpleName}")
            return true
        } catch (e: Throwable) {
            AppLogUtils.e(TAG, "[TRACE][SHOW_FAIL] alertDialog error=${e.message}")
            dialog = null
            return false
        }
    }

    /**
     * Does nothing when no dialog is stored. The field is cleared whether or not the dialog's own
     * dismiss throws, and the same message is logged in both cases.
     */
    fun dismiss(reason: String = "external") {
        val current = dialog ?: return
        try {
            current.dismiss()
            AppLogUtils.d(TAG, "[TRACE][DISMISS] reason=$reason")
            dialog = null
        } catch (e: Throwable) {
            AppLogUtils.d(TAG, "[TRACE][DISMISS] reason=$reason")
            dialog = null
        }
    }


    fun isShowing(): Boolean = dialog?.isShowing == true


    /**
     * Follows the baseContext chain through at most 10 ContextWrapper levels and returns the first
     * Activity. It returns null when the chain ends, hits a non-wrapper, or is deeper than 10.
     */
    private fun resolveHostActivity(ctx: Context): Activity? {
        var current: Context? = ctx
        repeat(10) {
            if (current is Activity) return current
            current = (current as? ContextWrapper)?.baseContext
            if (current == null) return null
        }
        return null
    }

    // Looks up the first non-paused activity record of ActivityThread via reflection.
    private fun resolveTopResumedActivity(): Activity? {
        return try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val activityThread = activityThreadClass
                .getMethod("currentActivityThread")
                .invoke(null)
            val activitiesField = activityThreadClass
                .getDeclaredField("mActivities")
                .apply { isAccessible = true }
            // mActivities is read as a map of activity records; if the value is not a Map, there
            // is no result.
            val activities = activitiesField.get(activityThread) as? Map<*, *> ?: return null

            // Returns the activity of the first record, in the map's iteration order, whose paused
            // flag is false. Any reflection failure, such as a missing field or a blocked hidden
            // API, is logged and yields null, and show then falls back to the passed activity.
            for (activityRecord in activities.values) {
                if (activityRecord == null) continue
                val recordClass = activityRecord.javaClass
                val pausedField = recordClass.getDeclaredField("paused").apply { isAccessible = true }
                val paused = pausedField.getBoolean(activityRecord)
                if (paused) continue
                val activityField = recordClass.getDeclaredField("activity").apply { isAccessible = true }
                return activityField.get(activityRecord) as? Activity
            }
            null
        } catch (e: Throwable) {
            AppLogUtils.w(TAG, "[TRACE][RESOLVE_TOP_FAIL] ${e.message}")
            null
        }
    }

    private fun buildMessageAnnotated(
        activity: Activity,
        isDarkMode: Boolean
    ): AnnotatedString {
        // Two fixed opaque ARGB values, chosen by dark mode, colour all three links.
        val linkColor = Color(if (isDarkMode) 0xFF60A5FA else 0xFF2563EB)
        // isCh is true for every default language other than "zh", and then the "-en" pages are
        // chosen. For example, "en" gives the en pages and "zh" gives the zh pages.
        val isCh = Locale.getDefault().language != "zh"
        val userAgreementUrl = if (isCh)
            "https://www.app-legal.example/legal/user-agreement-en.html" else "https://www.app-legal.example/legal/user-agreement-zh.html"
        val privacyPolicyUrl = if (isCh)
            "https://www.app-legal.example/legal/privacy-policy-en.html" else "https://www.app-legal.example/legal/privacy-policy-zh.html"
        // Builds the text in this order: prefix, user-agreement link, joining text, privacy-policy
        // link, literal joining text, carrier-terms link, suffix. Each link's label comes from the
        // appended text inside its withLink block.
        return buildAnnotatedString {
            append(activity.getString(R.string.privacy_agreement_prefix))
            withLink(
                LinkAnnotation.Clickable(
                    tag = "user_agreement",
                    styles = TextLinkStyles(SpanStyle(color = linkColor)),
                    linkInteractionListener = {
                        openWebUrl(activity, userAgreementUrl)
                    }
                )
            ) {
                append(activity.getString(R.string.user_agreement_title))
            }
            append(activity.getString(R.string.privacy_agreement_and))
            withLink(
                LinkAnnotation.Clickable(
                    tag = "privacy_policy",
                    styles = TextLinkStyles(SpanStyle(color = linkColor)),
                    linkInteractionListener = {
                        openWebUrl(activity, privacyPolicyUrl)
                    }
                )
            ) {
                append(activity.getString(R.string.privacy_policy_title))
            }
            // This joining text and the carrier-terms label are literal strings rather than
            // resources, so they read the same in every locale.
            append(" 以及 ")
            withLink(
                LinkAnnotation.Clickable(
                    tag = "carrier_terms",
                    styles = TextLinkStyles(SpanStyle(color = linkColor)),
                    linkInteractionListener = {
                        openWebUrl(activity, CARRIER_TERMS_URL)
                    }
                )
            ) {
                append("《中国移动认证服务条款》")
            }
            append(activity.getString(R.string.privacy_agreement_suffix))
        }
    }

    /**
     * Opens the URL with ACTION_VIEW. Any failure to start an activity, such as no app handling
     * the link, is logged and swallowed, so a tap then has no visible effect.
     */
    private fun openWebUrl(activity: Activity, url: String) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            )
        } catch (e: Throwable) {
            AppLogUtils.w(TAG, "[TRACE][OPEN_URL_FAIL] url=$url error=${e.message}")
        }
    }
}
