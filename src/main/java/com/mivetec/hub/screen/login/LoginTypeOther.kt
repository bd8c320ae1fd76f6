/*
 * Renders the "other login methods" label and a centred row of three round 40dp icon buttons that
 * start third-party sign-in. Every button first checks privacyAgree and, if it is false, only
 * calls onPrivacyNotAgreed. The first two buttons need an Activity context; they call
 * UmengOneClickManager.release() and then hand off to WeChatAuthHelper or QQAuthHelper. The third
 * goes through googleSignInClick, which clears the Google session and starts googleLauncher. That
 * launcher's callback pulls an ID token, passes it to ThirdPartyAuthHandler, and on success syncs
 * the token and navigates.
 */
package com.mivetec.hub.screen.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.LoginHelper
import com.mivetec.hub.utils.QQAuthHelper
import com.mivetec.hub.utils.ThirdPartyAuthHandler
import com.mivetec.hub.utils.UmengOneClickManager
import com.mivetec.hub.utils.WeChatAuthHelper

/**
 * The Column and Row below are emitted as siblings into the caller's layout, so the caller's
 * parent decides how they stack. privacyAgree defaults to true, so callers that pass nothing skip
 * the privacy gate; if onPrivacyNotAgreed is null, clicks made without consent do nothing.
 */
@Composable
fun LoginTypeOther(
    navController: NavController,
    pageName: String = "",
    privacyAgree: Boolean = true,
    onPrivacyNotAgreed: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // stringResource is composable and cannot run inside click lambdas or the launcher callback,
    // so every text those callbacks need is resolved here and captured.
    val unableGetActivity = stringResource(R.string.unable_get_activity)
    // 根据当前主题模式选择图标
    val isDarkTheme = ExtendedTheme.isDarkTheme()
    // The drawables are re-chosen on each recomposition, so a theme switch swaps the icons without
    // any extra state.
    val weichatIcon = if (isDarkTheme) R.drawable.ic_weichat_dark else R.drawable.ic_weichat_light
    val qqIcon = if (isDarkTheme) R.drawable.ic_qq_dark else R.drawable.ic_qq_light
    // If this resource is blank, googleSignInClick stops early with the not-configured toast and
    // never builds a sign-in client.
    val googleWebClientId = stringResource(R.string.google_web_client_id)
    val googleNotConfiguredText = stringResource(R.string.google_login_not_configured)
    val googleCancelledText = stringResource(R.string.google_login_cancelled)

    // The launcher must be registered during composition, before any click can launch it, and it
    // is remembered across recompositions. googleSignInClick launches it only after signOut
    // completes, and this lambda receives the sign-in result.
    val googleLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        AppLogUtils.d("GOOGLE_AUTH", "sign-in resultCode=${result.resultCode} hasData=${result.data != null}")
        try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            // getResult throws ApiException when sign-in did not produce an account; the first
            // catch below handles that case.
            val account = task.getResult(ApiException::class.java)
            // orEmpty turns a missing token into "", which the blank check then treats as a
            // failure, so the backend is never called without a token.
            val idToken = account.idToken.orEmpty()
            if (idToken.isBlank()) {
                AppLogUtils.e("GOOGLE_AUTH", "Google sign-in returned empty idToken")
                Toast.makeText(
                    context,
                    "${context.getString(R.string.google)} ${context.getString(R.string.login_failed)}",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                AppLogUtils.d("GOOGLE_AUTH", "idToken received len=${idToken.length}")
                // The backend decides the outcome. When ok is false this callback shows nothing
                // and stays on the login screen.
                ThirdPartyAuthHandler.handleGoogleIdToken(context, idToken) { ok, msg ->
                    AppLogUtils.d("GOOGLE_AUTH", "backend result success=$ok msg=$msg")
                    if (ok) {
                        // The token is synced before navigating, so the next screen sees the
                        // logged-in state.
                        UserStore.syncToken(context)
                        // A message of exactly "needBindPhone" sends the user to phone binding.
                        // launchSingleTop keeps a repeated result from stacking a second
                        // BIND_PHONE entry.
                        if (msg == "needBindPhone") {
                            navController.navigate("BIND_PHONE") {
                                launchSingleTop = true
                            }
                        } else {
                            LoginHelper.popBackToBeforeLogin(navController)
                        }
                    }
                }
            }
        } catch (e: ApiException) {
            AppLogUtils.e(
                "GOOGLE_AUTH",
                "Google sign-in failed statusCode=${e.statusCode} status=${GoogleSignInStatusCodes.getStatusCodeString(e.statusCode)} message=${e.localizedMessage}",
                e
            )
            // A user cancel gets its own message. Every other status code, for example a network
            // error, falls through to the generic "<google> <login failed>" text.
            if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                Toast.makeText(context, googleCancelledText, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(
                    context,
                    "${context.getString(R.string.google)} ${context.getString(R.string.login_failed)}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Throwable) {
            // This catches anything other than ApiException from the block above, including errors
            // thrown inside handleGoogleIdToken, and shows the exception's message after
            // login_exception.
            AppLogUtils.e("GOOGLE_AUTH", "Google sign-in failed", e)
            Toast.makeText(
                context,
                "${context.getString(R.string.login_exception)}: ${e.localizedMessage}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.other_login_methods),
            color = LocalExtendedColors.current.cardArrowIconColor,
            fontSize = 14.sp
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Each icon is preceded by a 14dp spacer, so the centred row is 3 × (14 + 40) = 162dp
        // wide.
        Spacer(modifier = Modifier.width(14.dp))
        Surface(
            modifier = Modifier
                .size(40.dp)
                .clickable {
                    // Without consent, only the callback runs; no auth SDK is touched.
                    if (!privacyAgree) {
                        onPrivacyNotAgreed?.invoke()
                    } else {
                        try {
                            // Here the Activity check sits inside the try, whereas the QQ button
                            // checks before entering it; both give the same toast.
                            if (context !is Activity) {
                                Toast.makeText(context, unableGetActivity, Toast.LENGTH_SHORT).show()
                            } else {
                                AppLogUtils.d("LoginTypeOther", "wechat quick login clicked")
                                // release runs before the auth request starts, so it is never
                                // skipped on a click that reaches startWeChatAuth.
                                UmengOneClickManager.release()
                                WeChatAuthHelper.startWeChatAuth(context)
                            }
                        } catch (e: Throwable) {
                            AppLogUtils.e("LoginTypeOther", "wechat quick login failed", e)
                            Toast.makeText(
                                context,
                                "${context.getString(R.string.login_exception)}: ${e.localizedMessage}",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                },
            shape = CircleShape,
            color = Color.Transparent
        ) {
            // A null contentDescription and Color.Unspecified draw the drawable with its own
            // colours and no accessibility label.
            Icon(
                painter = painterResource(weichatIcon),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Color.Unspecified
            )
        }
        Spacer(modifier = Modifier.width(14.dp))
        Surface(
            modifier = Modifier
                .size(40.dp)
                .clickable {
                    if (!privacyAgree) {
                        onPrivacyNotAgreed?.invoke()
                    } else if (context !is Activity) {
                        Toast.makeText(context, unableGetActivity, Toast.LENGTH_SHORT).show()
                    } else {
                        try {
                            AppLogUtils.d("LoginTypeOther", "qq quick login clicked")
                            UmengOneClickManager.release()
                            // Any throwable raised while starting auth is logged and shown as a
                            // toast, so a failed click leaves the screen usable.
                            QQAuthHelper.startQQAuth(context)
                        } catch (e: Throwable) {
                            AppLogUtils.e("LoginTypeOther", "qq quick login failed", e)
                            Toast.makeText(
                                context,
                                "${context.getString(R.string.login_exception)}: ${e.localizedMessage}",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                },
            shape = CircleShape,
            color = Color.Transparent
        ) {
            Icon(
                painter = painterResource(qqIcon),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Color.Unspecified
            )
        }
        Spacer(modifier = Modifier.width(14.dp))
        Surface(
            modifier = Modifier
                .size(40.dp)
                .clickable {
                    // The pre-resolved strings and the launcher are passed in because this plain
                    // function cannot read composition locals or resources itself.
                    googleSignInClick(
                        privacyAgree,
                        onPrivacyNotAgreed,
                        context,
                        googleCancelledText,
                        googleWebClientId,
                        googleNotConfiguredText,
                        googleLauncher
                    )
                },
            shape = CircleShape,
            color = Color.Transparent,
            content = loginTypeOtherGoogleIcon
        )
    }
}

/**
 * Runs the click-time checks in order (privacy, Activity context, configured client id), each
 * returning early with its own feedback. Only when all three pass does it start Google sign-in.
 */
private fun googleSignInClick(
    privacyAgree: Boolean,
    onPrivacyNotAgreed: (() -> Unit)?,
    context: Context,
    googleCancelledText: String,
    googleWebClientId: String,
    googleNotConfiguredText: String,
    googleLauncher: ManagedActivityResultLauncher<
            Intent,
            ActivityResult
            >
) {
    if (!privacyAgree) {
        onPrivacyNotAgreed?.invoke()
        return
    }
    // With a non-Activity context the function shows the cancelled text and returns before any
    // client is built.
    if (context !is Activity) {
        Toast.makeText(context, googleCancelledText, Toast.LENGTH_SHORT).show()
        return
    }
    if (googleWebClientId.isBlank()) {
        AppLogUtils.e("GOOGLE_AUTH", "missing google_web_client_id")
        Toast.makeText(context, googleNotConfiguredText, Toast.LENGTH_SHORT).show()
        return
    }

    AppLogUtils.d("GOOGLE_AUTH", "Google sign-in clicked")
    // requestIdToken with the web client id makes the returned account carry the idToken that the
    // launcher callback reads; requestEmail also asks for the email scope.
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(googleWebClientId)
        .requestEmail()
        .build()
    val client = GoogleSignIn.getClient(context, gso)
    // 每次都清缓存，强制走账号选择/授权，不复用旧登录态。
    client.signOut().addOnCompleteListener {
        // addOnCompleteListener fires whether signOut succeeds or fails, so the sign-in intent is
        // launched in both cases, and only after the sign-out finishes.
        googleLauncher.launch(client.signInIntent)
    }
}
