/*
 * Four Compose screens each show one legal document (privacy policy, user agreement, third-party
 * SDK list, personal information collection checklist) by loading a web page into WebContainer
 * under a centered top bar that holds a title and a back button. Each screen builds its URL with
 * legalPageUrl. It starts from the "-zh" page name and switches to the "-en" name for any device
 * language other than Chinese. The screens share no state. Each keeps its own remembered URL and
 * differs from the others only in page name and title string.
 */
package com.mivetec.hub.screen.login

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavController
import com.mivetec.hub.BackButtonLight
import androidx.compose.ui.Modifier
import com.mivetec.hub.R
import com.mivetec.hub.network.ApiClient
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.screen.about.WebContainer
import java.util.Locale

/** A legal page [name] (e.g. "privacy-policy-en") on the cloud the app is set to, else the vendor's site. */
internal fun legalPageUrl(name: String) = "${ApiClient.baseUrlOr("https://www.vendor.example")}/legal/$name.html"

@Composable
fun PrivacyPolicy(navController: NavController) {
    // The URL is remembered across recompositions and starts as the Chinese page; the locale check
    // below may replace it with the English one.
    val url = remember {
        mutableStateOf(legalPageUrl("privacy-policy-zh"))
    }
    // Locale.language is the bare ISO language code, so both zh-CN and zh-TW give "zh" and keep
    // the Chinese page. Any other language, e.g. "fr", sets "privacy-policy-en"; there is no third
    // variant.
    if (Locale.getDefault().language != "zh") {
        url.value = legalPageUrl("privacy-policy-en")
    }
    ColumnBackgroundDark(bottomBarShow = false, navActive = "home", navController = navController) {
        // The empty actions slot and transparent container colour leave only the title and back
        // button drawn over the column's background.
        CenterAlignedTopAppBar(
            title = {
                Text(
                    stringResource(R.string.privacy_policy),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground
                )
            },
            navigationIcon = {
                BackButtonLight(
                    navController,
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            actions = {
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
            )
        )
        // WebContainer receives url.value, so it loads whichever language variant the check above
        // chose.
        WebContainer(Modifier, url.value)
    }
}

@Composable
fun UserAgreement(navController: NavController) {
    val url = remember {
        mutableStateOf(legalPageUrl("user-agreement-zh"))
    }
    // This uses the same rule as PrivacyPolicy: a "de" device loads "user-agreement-en", while any
    // "zh" locale keeps the Chinese agreement.
    if (Locale.getDefault().language != "zh") {
        url.value = legalPageUrl("user-agreement-en")
    }
    ColumnBackgroundDark(bottomBarShow = false, navActive = "home", navController = navController) {
        CenterAlignedTopAppBar(
            title = {
                Text(
                    stringResource(R.string.user_agreement),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground
                )
            },
            navigationIcon = {
                BackButtonLight(
                    navController,
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            actions = {
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
            )
        )
        // This loads the agreement page chosen above into the same web container layout used by
        // the other legal screens.
        WebContainer(Modifier, url.value)
    }
}

@Composable
fun ThirdPartSDKList(navController: NavController) {
    val url = remember {
        mutableStateOf(legalPageUrl("third-party-sdks-zh"))
    }
    // The page name differs from the title resource name, e.g. a "ja" device loads
    // "third-party-sdks-en".
    if (Locale.getDefault().language != "zh") {
        url.value = legalPageUrl("third-party-sdks-en")
    }
    ColumnBackgroundDark(bottomBarShow = false, navActive = "home", navController = navController) {
        CenterAlignedTopAppBar(
            title = {
                Text(
                    stringResource(R.string.third_part_sdk_list),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground
                )
            },
            navigationIcon = {
                BackButtonLight(
                    navController,
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            actions = {
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
            )
        )
        // The SDK list is shown as a remote web page, so its content comes from the selected base
        // URL rather than app resources.
        WebContainer(Modifier, url.value)
    }
}

@Composable
fun UserCollectionList(navController: NavController) {
    val url = remember {
        // The checklist page name is "privacy-checklist", while its title comes from the
        // personal_information_collection_and_use_checklist string.
        mutableStateOf(legalPageUrl("privacy-checklist-zh"))
    }

    // An "en" device loads "privacy-checklist-en", and a "zh" device keeps the initial Chinese
    // URL.
    if (Locale.getDefault().language != "zh") {
        url.value = legalPageUrl("privacy-checklist-en")
    }
    ColumnBackgroundDark(bottomBarShow = false, navActive = "home", navController = navController) {
        CenterAlignedTopAppBar(
            title = {
                Text(
                    stringResource(R.string.personal_information_collection_and_use_checklist),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground
                )
            },
            navigationIcon = {
                BackButtonLight(
                    navController,
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            actions = {
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
            )
        )
        // This renders the checklist URL selected above below the transparent top bar.
        WebContainer(Modifier, url.value)
    }
}
