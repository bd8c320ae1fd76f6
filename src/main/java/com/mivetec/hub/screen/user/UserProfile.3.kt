/*
 * Renders a Compose screen showing the current user's avatar and nickname, read from the
 * UserDataManager singleton. Two remembered state holders are seeded from the manager on first
 * composition. A LiveData observer keeps them updated while the screen stays in composition, and
 * pull-to-refresh re-reads them directly. Back pops the navigation stack to the "HUB" route, and
 * tapping the nickname card navigates to "SET_NICKNAME".
 */
package com.mivetec.hub.screen.user

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import com.mivetec.hub.R
import com.mivetec.hub.model.User
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.HubProfileTextStyles
import com.mivetec.hub.ui.theme.LocalExtendedColors

@Composable
fun UserProfile(
    onLogout: () -> Unit,
    showMessage: (String) -> Unit,
    controller: NavController,
) {
    val userDataManager = UserDataManager.getInstance()
    // remember runs its initializer only on first composition, so later changes to the stored user
    // reach this state only through the observer below or a refresh.
    val user = remember { mutableStateOf<User?>(userDataManager.getUser()) }
    // The avatar URL is kept apart from the User object and is always fetched from the manager by
    // its own getter.
    val userAvatarUrl =
        remember { mutableStateOf<String?>(userDataManager.getAvatarUrl()) }
    // 监听用户数据变化
    DisposableEffect(Unit) {
        // Keyed on Unit, this effect registers once when the screen enters composition. onDispose
        // removes the observer when the screen leaves, so the manager's LiveData stops writing
        // into this screen's state.
        val liveData = UserDataManager.getInstance().getUserLiveData()
        // observeForever is not tied to a lifecycle, so the observer receives every update until
        // it is removed. If the LiveData already holds a value, the observer receives it on
        // registration.
        val observer = Observer<User?> { updated ->
            user.value = updated
            // The avatar is re-read from the manager on each user update rather than taken from
            // the updated User.
            userAvatarUrl.value = UserDataManager.getInstance().getAvatarUrl()
        }
        liveData.observeForever(observer)
        onDispose { liveData.removeObserver(observer) }
    }
    // Logs on every recomposition of this function body, which helps show how often state changes
    // redraw the screen.
    Log.d("UserProfile", "recompose ")
    // Drives the pull-to-refresh indicator. onRefresh sets it, re-reads both values synchronously
    // from the manager, and clears it again within the same callback.
    val isRefreshing = remember { mutableStateOf(false) }
    TandemScaffold(
        title = stringResource(R.string.user_profile),
        onBackClick = { controller.popBackStack("HUB", inclusive = false) },
    ) { paddingValues ->
        PullToRefreshContainer(
            modifier = Modifier
                .fillMaxWidth()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState()),
            isRefreshing = isRefreshing.value,
            onRefresh = {
                isRefreshing.value = true
                user.value = userDataManager.getUser()
                userAvatarUrl.value = userDataManager.getAvatarUrl()
                isRefreshing.value = false
            },
        ) {
            // All rows sit in one full-width column inside the scrolling refresh container.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Avatar row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .height(80.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // In a Row, weighted children are measured after the others, so the label gets
                    // the width the 60% value row leaves. For example, with a 360dp row minus 32dp
                    // padding, the value row takes about 197dp and the label about 131dp.
                    Text(
                        text = stringResource(R.string.avatar),
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        style = HubProfileTextStyles.formRowTitle16,
                    )
                    // Right-aligns the avatar and arrow within its 60% share of the row.
                    Row(
                        modifier = Modifier.fillMaxWidth(0.6f),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Null, empty and whitespace-only URLs all fall through to the bundled
                        // default image.
                        if (!userAvatarUrl.value.isNullOrBlank()) {
                            // The image loads asynchronously and is center-cropped into a 48dp
                            // circle, so non-square pictures are trimmed rather than stretched.
                            AsyncImage(
                                model = userAvatarUrl.value,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            // Color.Unspecified leaves the drawable in its own colors instead of
                            // applying the default icon tint.
                            Icon(
                                painter = painterResource(R.drawable.tool_img_boy_big_def),
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                tint = Color.Unspecified,
                            )
                        }
                        // An 8dp gap keeps the avatar clear of the trailing arrow.
                        Spacer(modifier = Modifier.width(8.dp))
                        // Unlike the nickname row, the avatar row is not wrapped in a clickable
                        // card here, so this arrow has no tap action of its own.
                        Icon(
                            painter = painterResource(R.drawable.ic_arrow_right),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = LocalExtendedColors.current.cardArrowIconColor,
                        )
                    }
                }
                // Divider
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(LocalExtendedColors.current.cardArrowIconColor.copy(alpha = 0.8f)),
                )
                // Nickname card
                MyCard(
                    Modifier,
                    { controller.navigate("SET_NICKNAME") },
                    RoundedCornerShape(20.dp),
                    LocalExtendedColors.current.myCardBackground,
                ) {
                    // The nickname row is 64dp high, shorter than the 80dp avatar row, but uses
                    // the same horizontal padding and label-to-value split.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .height(64.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Takes the width the 60% value row leaves, the same split as the avatar
                        // row.
                        Text(
                            text = stringResource(R.string.nickname),
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 8.dp),
                            color = MaterialTheme.colorScheme.onBackground,
                            style = HubProfileTextStyles.formRowTitle16,
                        )
                        // Right-aligns the nickname value and arrow within the remaining 60% of
                        // the row.
                        Row(
                            modifier = Modifier.fillMaxWidth(0.6f),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Shows an empty string while no user is loaded, so the row keeps its
                            // layout instead of showing "null".
                            Text(
                                text = user.value?.nickname ?: "",
                                modifier = Modifier.padding(end = 8.dp),
                                color = LocalExtendedColors.current.cardArrowIconColor,
                                textAlign = TextAlign.End,
                                style = HubProfileTextStyles.formRowValue14,
                            )
                            // Marks the whole card as a navigation entry. The tap itself is
                            // handled by the card's onClick, which opens "SET_NICKNAME".
                            Icon(
                                painter = painterResource(R.drawable.ic_arrow_right),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = LocalExtendedColors.current.cardArrowIconColor,
                            )
                        }
                    }
                }
            }
        }
    }
}
