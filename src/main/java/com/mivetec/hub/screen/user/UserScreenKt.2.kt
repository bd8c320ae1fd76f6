package com.mivetec.hub.screen.user

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.mivetec.hub.R
import com.mivetec.hub.screen.home.appSettingIntent
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.LoginHelper
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

// Treats the device as domestic when the SIM or network country is "cn", falling back to the default locale.
private fun isDomestic(context: Context): Boolean{
    try {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val simIso = tm?.simCountryIso?.lowercase(Locale.getDefault())
        val operatorIso = tm?.networkCountryIso?.lowercase(Locale.getDefault())
        if (simIso == "cn" || operatorIso == "cn") return true
    } catch (e: Throwable) {}
    
    // An empty locale country gives "", which counts as not domestic.
    return Locale.getDefault().country.lowercase(Locale.getDefault()) == "cn"
}

private fun hasGoogleOneClickSupport(context: Context): Boolean {
    return try {
        // This only checks that the package is installed. Its version and enabled state are not
        // looked at. A missing package throws, which gives false.
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        true
    } catch (e: Exception) {
        false
    }
}

@Composable
fun ActionBar(
    text: String,
    iconLeft: Int,
    onTap: () -> Unit,
    iconRight: Int = R.drawable.ic_arrow_right,
) {
    // Myanmar text gets a taller row (68dp instead of 60dp) plus the default font family, zero
    // letter spacing and a 20sp line height.
    val isMm = isMyanmarLocale()
    MyCard(
        modifier = Modifier,
        onTap = onTap,
        color = LocalExtendedColors.current.myCardBackground,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(if (isMm) 68.dp else 60.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                painter = painterResource(iconLeft),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Color.Unspecified
            )
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onBackground,
                style = if (isMm) {
                    HubMemberTextStyles.bodyMuted14.copy(
                        fontFamily = FontFamily.Default,
                        letterSpacing = 0.sp,
                        lineHeight = 20.sp,
                    )
                } else {
                    HubMemberTextStyles.bodyMuted14
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            )
            Icon(
                painter = painterResource(iconRight),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = LocalExtendedColors.current.cardArrowIconColor
            )
        }
    }
}

internal fun onPhoneLoginClick(
    activity: ComponentActivity,
    appContext: Context,
    scope: CoroutineScope,
    navController: NavController,
    phonePermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionRequiredMsg: String,
    viewModel: UserScreenViewModel
) {
    // Domestic devices go through the phone-permission check first. Elsewhere, Google services
    // being present picks the same login helper, otherwise email login.
    if (isDomestic(appContext)) {
        val hasPermission1 = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.READ_PHONE_NUMBERS
        ) == PackageManager.PERMISSION_GRANTED

        val hasPermission2 = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED

        // Both phone permissions are requested only when neither is granted. Either one alone lets
        // the domestic login go ahead.
        if (!hasPermission1 && !hasPermission2) {
            phonePermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.READ_PHONE_NUMBERS,
                    Manifest.permission.READ_PHONE_STATE
                )
            )
            Toast.makeText(appContext, permissionRequiredMsg, Toast.LENGTH_SHORT).show()
            // Returns without logging in. The permission dialog and the toast appear together, and
            // this call does not start the login.
            return
        }

        LoginHelper.login(
            activity = activity,
            context = appContext,
            scope = scope,
            navController = navController,
            onLoginDone = { viewModel.refresh(activity) }
        )
    } else if (hasGoogleOneClickSupport(appContext)) {
        LoginHelper.login(
            activity = activity,
            context = appContext,
            scope = scope,
            navController = navController,
            onLoginDone = { viewModel.refresh(activity) }
        )
    } else {
        // launchSingleTop keeps repeated taps from stacking several email-login screens.
        navController.navigate("LOGIN_EMAIL") { launchSingleTop = true }
    }
}

internal fun onFeedbackClick(
    activity: ComponentActivity,
    appContext: Context,
    scope: CoroutineScope,
    navController: NavController,
    selectedCountrySafe: MutableState<String>,
    viewModel: UserScreenViewModel
) {
    // An empty country selection means login runs instead. On success only the user info is
    // reloaded, and the feedback screen is not opened.
    if (selectedCountrySafe.value.isEmpty()) {
        LoginHelper.login(
            activity = activity,
            context = appContext,
            scope = scope,
            navController = navController,
            onLoginDone = { viewModel.refresh(activity) }
        )
    } else {
        navController.navigate("FEEDBACK")
    }
}

internal fun onOpenSettingsClick(
    settingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    appContext: Context
) {
    val intent = appContext.appSettingIntent()
    // This goes through a result launcher, so the caller is told when the user comes back from the
    // settings screen.
    settingsLauncher.launch(intent)
}
