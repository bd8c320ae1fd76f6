/*
 * Renders a settings screen for choosing the device's screen hold-on time. It shows an always-on
 * card, a warning line and five timed cards. Each tap hands a number to the shared
 * DashboardViewModel's onHoldOnTimeChanged and raises a local flag, which a LaunchedEffect turns
 * into a success toast. The check marks are never set by a tap itself. They follow
 * screenHoldOnTime from LeManager's device state flow, so they move only when that state reports
 * the new value.
 */
package com.mivetec.hub.screen.dashboard

import androidx.activity.ComponentActivity
import android.widget.Toast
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomAppBarDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.ixreno.core.LeManager
import com.mivetec.core.message.SetScreenHoldOnTimeMessage
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.LocalExtendedColors
import kotlinx.coroutines.delay

/**
 * Takes the NavController only to pass it on to the back button and to the shared background with
 * its bottom navigation; the function itself never navigates.
 */
@Composable
fun ScreenOffTime(controller: NavController) {
    // Collected with lifecycle awareness, so collection pauses while the screen is below STARTED,
    // and each emission recomposes the check marks below.
    val state = LeManager.data.deviceState.collectAsStateWithLifecycle()
    // The same context is cast to ComponentActivity to scope the view model, so this screen must
    // run directly inside a ComponentActivity or that cast throws.
    val context = LocalContext.current

    // Rebuilt on each recomposition. The labels come from resources, while the number beside each
    // one (for example 60 beside time_1min) is what a tap sends and what the check mark is
    // compared against.
    val list = listOf(
        TimeItem(stringResource(id = R.string.time_5s), 5),
        TimeItem(stringResource(id = R.string.time_10s), 10),
        TimeItem(stringResource(id = R.string.time_30s), 30),
        TimeItem(stringResource(id = R.string.time_1min), 60),
        TimeItem(stringResource(id = R.string.time_5min), 300),
    )

    // Remembered across recompositions and set true by any card tap. Nothing here sets it back to
    // false, so it serves as the key for the toast effect rather than as a toggle.
    val needBack = remember { mutableStateOf(false) }
    // The dashboard's activity-scoped instance, so no second reconnect loop starts here.
    val model = viewModel<DashboardViewModel>(LocalContext.current as ComponentActivity)
    // Resolved here because stringResource is composable and cannot be called inside the
    // LaunchedEffect coroutine.
    val operationSuccess = stringResource(R.string.operation_success)
    // The effect restarts whenever the flag's value changes and does nothing while the flag is
    // false, as on first composition.
    LaunchedEffect(needBack.value) {
        if (needBack.value) {
            // If the key changes or the screen leaves composition within these 20 ms, the
            // coroutine is cancelled and no toast appears.
            delay(20)
            Toast.makeText(context, operationSuccess, Toast.LENGTH_SHORT).show()
        }
    }

    // Asked to show the bottom bar with "home" active, which is why the inner column reserves
    // extra bottom padding.
    ColumnBackgroundDark(
        bottomBarShow = true,
        navActive = "home",
        navController = controller,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The title and actions are left empty and the container is transparent, so the
                // bar contributes only the back button over the dark background.
                CenterAlignedTopAppBar(
                    title = { },
                    navigationIcon = {
                        BackButtonLight(
                            navController = controller,
                            tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                        )
                    },
                    actions = {

                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent,
                    )
                )
                // The bottom padding is 30 dp plus the bottom app bar's default bottom content
                // padding. spacedBy(11.dp) separates the always-on card, the warning row and the
                // list column.
                Column(
                    Modifier
                        .padding(bottom = 30.dp + BottomAppBarDefaults.ContentPadding.calculateBottomPadding())
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(11.dp)
                ) {
                    // Sends 0 rather than ALWAYS_ON for always-on. Like every other card, it then
                    // raises the toast flag without checking the device state first.
                    MyCard(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        onTap = {
                            model.onHoldOnTimeChanged(0)
                            needBack.value = true
                        },
                        shape = RoundedCornerShape(16.dp),
                        color = LocalExtendedColors.current.myCardBackground,
                    ) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .height(60.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(start = 8.dp),
                                text = stringResource(id = R.string.always_on),
                                color = MaterialTheme.colorScheme.onBackground,
                                fontSize = 20.sp
                            )
                            // Both 0 and ALWAYS_ON count as "always on" here, though tapping this card
                            // only ever sends 0. Any other value leaves this card unmarked.
                            if (state.value.screenHoldOnTime == 0 || state.value.screenHoldOnTime == SetScreenHoldOnTimeMessage.ALWAYS_ON) {
                                // Color.Unspecified keeps the drawable's own colors instead of
                                // tinting it, and the null description marks the icon as
                                // decorative for accessibility services.
                                Icon(
                                        painter = painterResource(id = R.drawable.con_icon_selected),
                                        contentDescription = null,
                                        modifier = Modifier.size(28.dp),
                                        tint = Color.Unspecified
                                        )
                            }


                        }
                    }
                    // A non-clickable row whose text uses the card arrow color at body-medium
                    // size, which sets it apart from the 20 sp card titles.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(id = R.string.always_on_warning),
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 8.dp),
                            color = LocalExtendedColors.current.cardArrowIconColor,
                            fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                        )
                    }

                    // Has no spacing of its own; each card's 5 dp vertical padding leaves 10 dp
                    // between neighbouring cards.
                    Column() {
                        list.forEach {
                            // Each card's onTap captures that item's value, so tapping the card
                            // paired with 30 sends 30 to the view model.
                            MyCard(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 5.dp),
                                onTap = {
                                    model.onHoldOnTimeChanged(it.value)
                                    needBack.value = true
                                },
                                shape = RoundedCornerShape(16.dp),
                                color = LocalExtendedColors.current.myCardBackground,
                            ) {
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp)
                                        .height(60.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Titles here use titleMedium's font size rather than the
                                    // fixed 20 sp of the always-on card.
                                    Text(
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(start = 8.dp),
                                        text = it.name,
                                        color = MaterialTheme.colorScheme.onBackground,
                                        fontSize = MaterialTheme.typography.titleMedium.fontSize
                                    )
                                    // Uses exact equality, so a reported value such as 45 matches
                                    // no item and leaves all five cards unmarked, while a reported
                                    // 0 marks only the always-on card.
                                    if (state.value.screenHoldOnTime == it.value) {
                                        Icon(
                                                painter = painterResource(id = R.drawable.con_icon_selected),
                                                contentDescription = null,
                                                modifier = Modifier.size(28.dp),
                                                tint = Color.Unspecified
                                                )
                                    }
                                }
                            }
                        }
                    }
                    // Adds 120 dp of blank space after the list, inside the padded column.
                    Spacer(Modifier.height(120.dp))
                }
            }
        }
    }

}
