/*
 * Shows a settings screen where the user picks one of three theme modes (follow system, light or
 * dark) and saves the choice. SystemMode holds the selection in local Compose state and reads the
 * stored mode into it once, on first composition. Each tap updates that state at once, then writes
 * the new mode through setThemeMode in a coroutine. ThemeModeItem draws one tappable card per mode
 * and shows a check icon only on the card whose mode equals the current selection, so one card is
 * marked at a time.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.data.ThemeMode
import com.mivetec.hub.data.setThemeMode
import com.mivetec.hub.data.themeModeFlow
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import com.mivetec.hub.ui.theme.LocalExtendedColors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun SystemMode(navController: NavController) {
    val context = LocalContext.current
    // Starts as SYSTEM so a card is marked before the stored value arrives. If the stored mode is
    // LIGHT, the SYSTEM card is shown selected until the LaunchedEffect below replaces the value.
    var selectedMode by remember {
        androidx.compose.runtime.mutableStateOf(ThemeMode.SYSTEM)
    }
    // This scope is tied to this composable's lifetime, so a save launched from a tap is cancelled
    // if the screen leaves composition before the write completes.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Load the stored theme mode once
    LaunchedEffect(Unit) {
        // first() suspends until the flow emits, takes that single value and stops collecting.
        // Later changes to the stored mode made elsewhere do not update selectedMode.
        selectedMode = context.themeModeFlow().first()
    }

    ColumnBackgroundDark(
        enableOuterScroll = true,
        navActive = "systemMode",
        navController = navController,
    ) {
        // The transparent container lets the ColumnBackgroundDark background show through. The
        // 48dp spacer in actions fills the trailing slot opposite the back button.
        CenterAlignedTopAppBar(
            title = { Text(stringResource(R.string.system_mode_title)) },
            navigationIcon = {
                BackButtonLight(
                    navController,
                    tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            actions = { Spacer(Modifier.width(48.dp)) },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
            )
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each handler sets local state before launching the save, so the check mark moves on
            // the same frame instead of waiting for the write. Selection stays exclusive because
            // every card compares against the one selectedMode value.
            ThemeModeItem(
                text = stringResource(R.string.follow_system_mode),
                selected = selectedMode == ThemeMode.SYSTEM,
                onTap = {
                    selectedMode = ThemeMode.SYSTEM
                    scope.launch {
                        setThemeMode(context, ThemeMode.SYSTEM)
                    }
                },
            )
            Text(
                text = stringResource(R.string.follow_system_mode_hint),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f),
                style = HubMemberTextStyles.bodyMuted14,
            )

            // Adds 6dp on top of the column's 10dp spacing, so the gap between the hint and the
            // light card is 16dp. This separates the follow-system option from the two fixed
            // modes.
            Spacer(Modifier.height(6.dp))
            ThemeModeItem(
                text = stringResource(R.string.light_mode),
                selected = selectedMode == ThemeMode.LIGHT,
                onTap = {
                    selectedMode = ThemeMode.LIGHT
                    scope.launch {
                        setThemeMode(context, ThemeMode.LIGHT)
                    }
                },
            )
            ThemeModeItem(
                text = stringResource(R.string.dark_mode),
                selected = selectedMode == ThemeMode.DARK,
                onTap = {
                    selectedMode = ThemeMode.DARK
                    scope.launch {
                        setThemeMode(context, ThemeMode.DARK)
                    }
                },
            )
        }
    }
}

@Composable
private fun ThemeModeItem(
    text: String,
    selected: Boolean,
    onTap: () -> Unit,
) {
    // In dark theme the card uses the extended myCardBackground colour; otherwise it is plain
    // white.
    val cardColor = if (ExtendedTheme.isDarkTheme()) {
        LocalExtendedColors.current.myCardBackground
    } else {
        Color.White
    }
    MyCard(
        modifier = Modifier,
        onTap = onTap,
        shape = RoundedCornerShape(14.dp),
        color = cardColor,
    ) {
        // The fixed 62dp height keeps rows the same size whether or not the 24dp icon is present.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(62.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all remaining width, which pushes the icon to the
            // trailing edge. With no icon, the label spans the whole row.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                style = HubMemberTextStyles.bodyMuted14,
            )
            if (selected) {
                // Color.Unspecified makes Icon apply no tint, so the drawable is drawn in its own
                // colours.
                Icon(
                    painter = painterResource(R.drawable.con_icon_selected),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.Unspecified,
                )
            }
        }
    }
}
