/*
 * Shows a screen for picking the headphones play mode, either music or game. It reads the device
 * state from LeManager as lifecycle-aware Compose state and puts a check icon beside the mode the
 * device currently reports. Tapping a card passes the chosen mode to the dashboard view model and
 * sets a flag that triggers a toast. The check mark follows the reported state, not the tap, so it
 * moves only once deviceState emits the new mode.
 */
package com.mivetec.hub.screen.dashboard

import androidx.activity.ComponentActivity
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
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
import com.mivetec.core.model.PlayMode
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.LocalExtendedColors

@Composable
fun ModeSwitch(navController: NavController){
    // Collection pauses while the lifecycle is below STARTED, and each new headphonesMode value
    // recomposes the screen so the check icon can move.
    val state by LeManager.data.deviceState.collectAsStateWithLifecycle()
    // The dashboard's activity-scoped instance, so no second reconnect loop starts here.
    val model = viewModel<DashboardViewModel>(LocalContext.current as ComponentActivity)
    // Nothing here resets this flag to false, so the effect keyed on it runs with true only once
    // per composition. A second tap assigns the same value and shows no further toast.
    var needBack by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The text is resolved here because stringResource is composable and cannot be called inside
    // the LaunchedEffect coroutine.
    val operationSuccess = stringResource(R.string.operation_success)
    // 当 needBack 改变时执行
    LaunchedEffect(needBack) {
        // The effect also runs on the first composition, while the flag is still false, so this
        // check keeps the toast from showing on entry.
        if (needBack) {
            Toast.makeText(context,operationSuccess,Toast.LENGTH_SHORT).show()
        }
    }

    // The bottom navigation bar stays visible, with the home entry highlighted.
    ColumnBackgroundDark(
        bottomBarShow = true,
        navActive = "home",
        navController = navController
    ){
        // The bar has an empty title and no actions, and its container is transparent so the dark
        // column background shows through. It exists only to hold the back button.
        CenterAlignedTopAppBar(
            title = { },
            navigationIcon = {
                BackButtonLight(
                    navController = navController,
                    tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            actions = { },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent)
        )
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // The mode request is sent first, then the flag is set. The card's own check icon does
            // not depend on this tap.
            MyCard(
                onTap = { model.onHeadPhonesMode(PlayMode.MUSIC); needBack=true },
                color = LocalExtendedColors.current.myCardBackground,
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .height(72.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = stringResource(R.string.music_mode),
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 20.sp
                    )
                    // The if applies only to the Icon. If the reported mode is neither MUSIC nor
                    // GAME, neither card shows a mark.
                    if (state.headphonesMode==PlayMode.MUSIC)
                    Icon(
                        painter = painterResource(id = R.drawable.con_icon_selected),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
            // This card mirrors the music card but sends PlayMode.GAME, and its check icon depends
            // on the reported mode being GAME.
            MyCard(
                onTap = { model.onHeadPhonesMode(PlayMode.GAME); needBack=true },
                color = LocalExtendedColors.current.myCardBackground,
                shape = RoundedCornerShape(20.dp),
                modifier = Modifier
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .height(72.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = stringResource(R.string.game_mode),
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 20.sp
                    )
                    // This condition is evaluated separately from the music card's, so at most one
                    // of the two icons is visible for any single reported mode.
                    if (state.headphonesMode==PlayMode.GAME)
                    Icon(
                        painter = painterResource(id = R.drawable.con_icon_selected),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
            // The warning text is always shown under the cards, whichever mode is active.
            Row(modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top){
                Text(text = stringResource(R.string.game_mode_warning),
                    color = LocalExtendedColors.current.cardArrowIconColor,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize)
            }
        }
    }
}
