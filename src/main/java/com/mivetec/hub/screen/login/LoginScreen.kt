/*
 * Builds the login screen and holds the privacy-agreement and hint state that its login sections
 * share. Each section reads `privacyAgreed` as a plain value passed down, and reports back through
 * callbacks that write `showHint` or `privacyAgreed`. Compose then recomposes and hands the new
 * values to every section. The layout is a dark column with a transparent top bar and a back
 * button. Below it, a padded column stacks the header, phone login, other login types and the
 * privacy row.
 */
package com.mivetec.hub.screen.login

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark

@Composable
fun LoginScreen(
    navController: NavController,
    autoOneClick: Boolean = true,
) {
    // Starts false, so both login sections get `privacyAgree = false` until the user ticks the
    // agreement. Plain `remember` keeps the value across recompositions only, not across activity
    // recreation.
    val privacyAgreed = remember { mutableStateOf(false) }
    // Only `LoginPrivacyAgree` reads this flag, but three callbacks write it.
    val showHint = remember { mutableStateOf(false) }
    val tabIndex = remember { mutableStateOf(1) }
    ColumnBackgroundDark(
        navController = navController,
    ) {
        CenterAlignedTopAppBar(
            title = loginScreenTopBarEmpty,
            navigationIcon = {
                BackButtonLight(
                    navController,
                    tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            actions = loginScreenTopBarActions,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent
            )
        )
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
        ) {
            LoginTopContent(navController)
            Spacer(modifier = Modifier.height(30.dp))
            LoginByAuthPhone(
                navController,
                privacyAgree = privacyAgreed.value,
                autoOneClick = autoOneClick
            ) {
                // Copies whatever the phone-login section reports, so that section can turn the
                // hint on or off.
                showHint.value = it
            }
            Spacer(modifier = Modifier.height(50.dp))
            // The hint is forced on when another login type is tried without agreement. Ticking or
            // unticking the agreement clears the hint, whatever its value was.
            LoginTypeOther(
                navController,
                privacyAgree = privacyAgreed.value,
                onPrivacyNotAgreed = {
                    //show hint
                    showHint.value = true
                }
            )
            // 登录协议同意状态
            LoginPrivacyAgree(
                privacyAgreed.value,
                showHint.value,
                agreeChange = {
                    privacyAgreed.value = it
                    showHint.value = false
                },
                setPrivacyShow = {
                    showHint.value = it
                },
                navController
            )
        }
    }
}
