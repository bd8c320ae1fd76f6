/*
 * Shows the languages the device reports as supported, marks the one equal to the device's current
 * language with a check icon, and lets the user pick another by tapping its row. Both lists and
 * current state come from flows on LeManager.data, so the screen recomposes whenever either
 * changes. A tap launches a coroutine that enqueues a SetLanguageMessage and then updates the
 * local language. Any exception is logged instead of crashing.
 */
package com.mivetec.hub.screen.language

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.ixreno.core.LeManager
import com.mivetec.core.message.SetLanguageMessage
import com.mivetec.hub.BackButton
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import kotlinx.coroutines.launch

@Composable
fun LanguageScreen(navController: NavController) {

    // Coroutines launched from row taps are tied to this composition and are cancelled if the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    // Lifecycle-aware collection stops gathering updates while the screen is below the started
    // state.
    val supported by LeManager.data.supported.collectAsStateWithLifecycle()
    // Unlike the supported list, this keeps collecting for as long as the composable stays in
    // composition, whatever the lifecycle state.
    val state by LeManager.data.deviceState.collectAsState()

    ColumnBackgroundDark(navController = navController) {


        // A transparent bar lets the dark column background show through, and icons and title take
        // the background color so they stand out against it.
        val topAppBarColors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            navigationIconContentColor = MaterialTheme.colorScheme.background,
            titleContentColor = MaterialTheme.colorScheme.background,
            actionIconContentColor = MaterialTheme.colorScheme.background
        )

        CenterAlignedTopAppBar(
            title = {
            },
            navigationIcon = {
                BackButton(navController)
            },
            colors = topAppBarColors
        )

        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {


            // One row per supported language, in list order; an empty list shows no rows.
            supported.languages.forEach { language ->
                Row(
                    modifier = Modifier
                        .clickable { scope.launch {
                            // Send the language to the device first, then update the local state
                            try {
                                LeManager.enqueueMessage(SetLanguageMessage(language))
                                // If enqueueing throws, this is skipped, so the local language and
                                // the check mark stay unchanged.
                                LeManager.data.updateLanguage(language)
                            } catch (e: Exception) {
                                AppLogUtils.e("LanguageScreen", "setLanguage failed: ${e.message}")
                            }
                        } }
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 fills the remaining width and pushes the icon to the row's end.
                    Text(
                        modifier = Modifier.weight(1f),
                        text = language.autonym,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    // Equality decides the mark, so if the current language matches no entry,
                    // every row shows unchecked; an unspecified tint keeps the drawable's own
                    // colors.
                    Icon(
                        painter = painterResource(
                            if (language == state.language) {
                                R.drawable.ic_checked
                            } else {
                                R.drawable.ic_uncheck
                            }
                        ),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        }
    }
}
