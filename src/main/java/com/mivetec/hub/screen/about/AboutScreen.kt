/*
 * Shows the app's about page: a logo, the name and installed version, a card that asks the server
 * whether a newer release exists, links to the legal pages, and a footer of fixed texts.
 * AboutScreen reads the version once from the package manager and keeps three pieces of state:
 * whether the update dialog shows, the version it names, and whether it offers a cancel button.
 * Tapping the update card posts the version code and device type, decodes the reply into
 * UpdateResp, and then either opens UpdateVersionDialog or shows a toast. Confirming the dialog
 * opens the store listing, first through the market scheme and then through the web address.
 */
package com.mivetec.hub.screen.about

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import androidx.navigation.NavController

import com.google.gson.Gson
import com.mivetec.hub.BackButton
import com.ixreno.core.LeManager
import com.mivetec.hub.R
import com.mivetec.hub.network.Service
import com.mivetec.hub.ui.conpenont.AppActionDialog
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.LocalExtendedColors

import kotlinx.coroutines.launch

@Composable
fun AboutScreen(navController: NavController) {
    // The context serves package lookups, toasts and starting the store activity, and the tap and
    // confirm lambdas below capture it.
    val context = LocalContext.current
    // These strings are read here during composition because stringResource is composable and
    // cannot be called from the tap handler or from the coroutine that shows the toasts.
    val fetchFailedFormat = stringResource(R.string.about_fetch_failed_format)
    val alreadyLatestText = stringResource(R.string.already_latest_version)
    val updateNowText = stringResource(R.string.update_now)
    val updateLaterText = stringResource(R.string.update_later)
    // Read once for the life of this composition, since remember has no keys. API 33 and up need
    // the PackageInfoFlags overload and older versions take int flags. Any exception, or a null
    // versionName, yields "N/A".
    val versionName = remember {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
        }
            .getOrNull()
            ?.versionName
            ?: "N/A"
    }
    val versionUpdateTitle = stringResource(R.string.version_update)
    // Adds a capital V unless the name already starts with v or V, ignoring case. "1.4.0" becomes
    // "V1.4.0", "v1.4.0" stays as it is, "N/A" becomes "VN/A", and a blank name gives an empty
    // label.
    val versionText = remember {
        if (versionName.isBlank()) "" else if (versionName.startsWith("v", true)) versionName else "V$versionName"
    }
    // The scope is tied to this composable, so an update check that is still running is cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // showDialog gates UpdateVersionDialog. versionData starts as the installed version and is
    // replaced by the server's firmware value. isForce is passed straight through as showCancel.
    val showDialog = remember { mutableStateOf(false) }
    val versionData = remember { mutableStateOf(versionName) }
    val isForce = remember { mutableStateOf(false) }
    // Re-read on each recomposition, so the prompt picks up the version written into versionData
    // just before showDialog turns true.
    val versionPrompt = stringResource(R.string.version_update_prompt, versionData.value)
    // Cards use the extended theme colour in dark mode and plain white otherwise. The same value
    // goes to the update card and to both link cards.
    val myCardBackground = if (ExtendedTheme.isDarkTheme()) LocalExtendedColors.current.myCardBackground else Color.White
    // The dialog exists only while showDialog is true, because UpdateVersionDialog itself always
    // passes visible = true.
    if (showDialog.value) {
        UpdateVersionDialog(
            title = versionUpdateTitle,
            label = versionPrompt,
            confirmText = updateNowText,
            cancelText = updateLaterText,
            showCancel = isForce.value,
            onDismiss = { showDialog.value = false },
            onConfirm = {
                showDialog.value = false
                runCatching {
                    // Tries the market scheme first. If starting it throws, for example when no
                    // app handles that scheme, getOrElse builds the https store page for the same
                    // package id and starts that instead.
                    val marketIntent = Intent(
                        Intent.ACTION_VIEW,
                        "market://details?id=${context.packageName}".toUri()
                    ).apply {
                        // NEW_TASK lets the activity start even when the context is not an
                        // Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(marketIntent)
                }.getOrElse {
                    val storeIntent = Intent(
                        Intent.ACTION_VIEW,
                        "https://play.google.com/store/apps/details?id=${context.packageName}".toUri()
                    ).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(storeIntent)
                }
            }
        )
    }

    // The top bar sits above a Box. Inside it, the main column starts at the top and the footer
    // column is aligned to the bottom, so the footer stays at the bottom edge whatever the main
    // column's height.
    ColumnBackgroundDark(
        navController = navController,
        content = {
            CenterAlignedTopAppBar(
                title = { AboutTitle() },
                navigationIcon = { BackButton(navController = navController) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )

            Box(
                modifier = Modifier.fillMaxSize()
            ) {
                // spacedBy puts 12dp between every pair of children, so the explicit Spacers add
                // to that gap rather than replace it. For example, the logo begins 28 + 12 = 40dp
                // below the column's top.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(28.dp))

                    // An 84dp circle in the primary colour. AboutLogo pads its image by 16dp on
                    // each side, which leaves 84 - 32 = 52dp for the drawable.
                    Surface(
                        modifier = Modifier
                            .size(84.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primary
                    ) {
                        AboutLogo(
                        )
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // The product name is a literal, not a string resource, so it is the same in
                    // every locale.
                    Text(
                        text = "Tonewell",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )

                    Spacer(modifier = Modifier.height(2.dp))

                    // versionName always holds a String because the "N/A" fallback replaces null,
                    // so this line always shows. The resource text is joined to the version by
                    // plain concatenation and is not used as a format.
                    versionName?.let { version ->
                        Text(
                            text = stringResource(R.string.about_version_format) + version,
                            modifier = Modifier,
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    MyCard(
                        modifier = Modifier.fillMaxWidth(),
                        onTap = {
                            scope.launch {
                                // The same Gson instance both builds the request body and decodes
                                // the reply.
                                val gson = Gson()
                                // The version code is read here because the server is sent the
                                // numeric code, as a string, rather than the version name shown on
                                // screen.
                                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                                val map = hashMapOf<String, String>()
                                map["current_version_code"] = info.longVersionCode.toString()
                                // The project code is the device type the app works with (the same
                                // code the dial store sends).
                                map["project_code"] = LeManager.data.deviceType.value
                                // This produces a body such as
                                // {"current_version_code":"42","project_code":"124BFACE"}. Key
                                // order follows the HashMap and is not fixed.
                                val string = gson.toJson(map)
                                // Runs inside the coroutine. The result carries code, msg and
                                // data, and only code 200 leads on to decoding data.
                                val firmware = Service.firmwareCheck(context,string)
                                if (firmware.code == 200) {
                                    var updateResp:UpdateResp? = null
                                    try {
                                        // data is serialized back to JSON and parsed again as
                                        // UpdateResp, which turns whatever generic shape it had
                                        // into the typed class. Any exception leaves updateResp
                                        // null, and that case falls through to the already-latest
                                        // toast.
                                        updateResp = gson.fromJson(gson.toJson(firmware.data), UpdateResp::class.java)
                                    }catch (e:Exception){
                                        updateResp = null
                                    }
                                    // A reply that could not be decoded and one with has_update
                                    // false both report the app as current.
                                    if (updateResp != null && updateResp.has_update) {
                                        // The firmware value from the reply replaces the installed
                                        // version in the dialog prompt.
                                        versionData.value = "${updateResp.firmware}"
                                        // showCancel receives the inverse of is_force. A forced
                                        // update (is_force true) shows no cancel button, and an
                                        // optional one (false) shows it.
                                        isForce.value = !updateResp.is_force
                                        showDialog.value = true
                                    } else {
                                        Toast.makeText(context, alreadyLatestText, Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    // Any code other than 200 appends the server's msg to the
                                    // failure text by concatenation, and the dialog stays closed.
                                    Toast.makeText(context, fetchFailedFormat + firmware.msg, Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                        shape = RoundedCornerShape(14.dp),
                        color = myCardBackground
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .height(62.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_setting_person),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = Color.Unspecified
                            )
                            // weight(1f) lets the title take the leftover width, which pushes the
                            // version label and the arrow to the right edge.
                            Text(
                                text = versionUpdateTitle,
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(start = 10.dp),
                                color = MaterialTheme.colorScheme.onBackground,
                                fontSize = 14.sp
                            )
                            // Shows versionText, the installed version. An update check does not
                            // change this label.
                            Text(
                                text = versionText,
                                modifier = Modifier.padding(end = 10.dp),
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                                style = MaterialTheme.typography.titleMedium
                            )
                            Icon(
                                painter = painterResource(R.drawable.ic_arrow_right),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = LocalExtendedColors.current.cardArrowIconColor
                            )
                        }
                    }
                    // Legal documents: the service terms page, and the privacy documents list.
                    AboutLinkCard(stringResource(R.string.about_service_terms), myCardBackground) {
                        // These route names must match destinations registered on the
                        // NavController, because navigate throws when no destination matches.
                        navController.navigate("TERMS")
                    }
                    AboutLinkCard(stringResource(R.string.about_privacy_policy), myCardBackground) {
                        navController.navigate("LEGAL_DOCUMENTS")
                    }
                }
                // Footer texts at 78% opacity, drawn 12dp above the bottom of the Box.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 6.dp)
                        .padding(bottom = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = stringResource(R.string.about_icp_record),
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.78f),
                        fontSize = MaterialTheme.typography.bodySmall.fontSize
                    )
                    // Kept to one line. With softWrap off and maxLines 1, text wider than the
                    // screen is cut with an ellipsis instead of wrapping.
                    Text(
                        text = stringResource(R.string.about_powered_by),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 2.dp),
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.78f),
                        fontSize = MaterialTheme.typography.bodySmall.fontSize,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                    Text(
                        text = stringResource(R.string.about_all_rights_reserved),
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.78f),
                        fontSize = MaterialTheme.typography.bodySmall.fontSize
                    )
                }
            }


        }
    )
}

/**
 * Title text centred in the top app bar.
 */
@Composable
private fun AboutTitle() {
    Text(
        text = stringResource(R.string.about_app_title),
        color = MaterialTheme.colorScheme.onBackground,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Logo drawable inset 16dp inside the circle. A null contentDescription means screen readers do
 * not announce it.
 */
@Composable
private fun AboutLogo() {
    Image(
        painter = painterResource(R.drawable.ic_logo),
        contentDescription = null,
        modifier = Modifier.padding(16.dp)
    )
}

/**
 * Shared row for the legal links: the title takes the remaining width on the left and the arrow
 * sits on the right. It uses the same 62dp height and 14dp corners as the update card.
 */
@Composable
private fun AboutLinkCard(title: String, background: Color, onTap: () -> Unit) {
    MyCard(modifier = Modifier.fillMaxWidth(), onTap = onTap, shape = RoundedCornerShape(14.dp), color = background) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(62.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 14.sp
            )
            Icon(
                painter = painterResource(R.drawable.ic_arrow_right),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = LocalExtendedColors.current.cardArrowIconColor
            )
        }
    }
}

/**
 * Builds an intent for the system app-details screen of this package. fromParts gives a URI of the
 * form package:<packageName>.
 */
private fun Context.appSettingIntent(): Intent {
    return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", packageName, null)
    }
}

/**
 * Thin wrapper over AppActionDialog. Cancel and outside dismissal both call onDismiss, and visible
 * is fixed to true, so the caller shows or hides the dialog by composing it or not.
 */
@Composable
fun UpdateVersionDialog(
    title: String,
    label: String,
    confirmText: String,
    cancelText: String,
    showCancel: Boolean = true,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AppActionDialog(
        visible = true,
        onDismissRequest = onDismiss,
        title = title,
        message = label,
        confirmText = confirmText,
        cancelText = cancelText,
        showCancel = showCancel,
        onConfirmClick = onConfirm,
        onCancelClick = onDismiss
    )
}
