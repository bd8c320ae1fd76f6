package com.mivetec.hub.screen.user

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import java.time.Instant
import java.time.ZoneId
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.User
import com.mivetec.hub.ui.conpenont.ScrollableDatePicker
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

/**
 * Lays its children into the caller's Column. All state is hoisted: the caller owns every
 * MutableState passed in, and this composable only reads or writes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColumnScope.BirthdayColumn(
    title: String,
    controller: NavController,
    currentUser: MutableState<User>,
    avatarPlaceholderRes: MutableIntState,
    selectedBirthday: MutableState<LocalDate>,
    scope: CoroutineScope,
    context: Context,
    preferences: SharedPreferences,
    formatter: DateTimeFormatter,
    userId: String,
    token: String,
    isSaving: MutableState<Boolean>,
) {
    CenterAlignedTopAppBar(
        title = {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onBackground
            )
        },
        modifier = Modifier.statusBarsPadding(),
        navigationIcon = {
            BackButtonLight(controller, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f))
        },
        actions = {},
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            modifier = Modifier
                .size(120.dp)
                .padding(bottom = 6.dp),
            shape = CircleShape,
            color = Color(0xFF007BFF)
        ) {
            // Only a non-null, non-empty avatar URL triggers a remote load. A null or "" URL falls
            // back to the placeholder icon.
            if (currentUser.value?.avatar_url?.isNotEmpty() == true) {
                // A 60.dp corner radius is half of the 120.dp surface, so the image is clipped to
                // a circle matching the CircleShape behind it.
                AsyncImage(
                    model = currentUser.value?.avatar_url,
                    contentDescription = "",
                    modifier = Modifier.clip(RoundedCornerShape(60.dp)), contentScale = ContentScale.FillWidth,
                    onError = {
                        AppLogUtils.e("TAG", "HubPreview: ???????" + currentUser.value?.avatar_url)
                    }
                )
            } else {
                // The placeholder is read from avatarPlaceholderRes each time this recomposes, so
                // changing that state swaps the icon.
                Icon(
                    painter = painterResource(avatarPlaceholderRes.intValue),
                    contentDescription = null,
                    modifier = Modifier.size(72.dp), // 禁用图标默认着色
                    tint = Color.Unspecified
                )
            }
        }
    }

    // Only years 1970 to 2030 can be picked. Each selection is written back into selectedBirthday,
    // which is the value the save button sends.
    ScrollableDatePicker(
        selectedBirthday.value,
        onDateChange = {
            AppLogUtils.d(
                "DATFGGGGGGG",
                "${it.year}-${it.monthValue}-${it.dayOfMonth}"
            )
            selectedBirthday.value = it
        },
        yearRange = 1970..2030,
        modifier = Modifier.fillMaxWidth()
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(30.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {

        // The button is disabled while isSaving is true, so repeat taps cannot start another save
        // during one in flight. selectedBirthday is passed as state, not as a value, so the save
        // reads the latest pick.
        Button(
            onClick = {
                confirmBirthday(
                    scope,
                    selectedBirthday,
                    context,
                    preferences,
                    token,
                    controller,
                    userId,
                    currentUser,
                    formatter,
                    isSaving
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp),
            enabled = !isSaving.value,
            shape = RoundedCornerShape(8.dp)
        ) {
            Text("确认修改")
        }
    }

}

/** Birthday page: the wheel date picker starts from the server profile's birthday and saves it there. */
@Composable
fun SetBirthday(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val preferences = remember { context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE) }
    // 2 selects the girl image; any other value selects the boy image.
    val gender = remember { preferences.getInt("gender", 1) }
    val defaultDrawableId = remember {
        mutableIntStateOf(if (gender == 2) R.drawable.tool_img_girl_big_def else R.drawable.tool_img_boy_big_def)
    }
    val title = stringResource(R.string.birthday)
    val tipModifyOk = stringResource(R.string.operation_success)
    val tipModifyFailed = stringResource(R.string.operation_failed)
    val formatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd") }
    val user = remember { mutableStateOf(User()) }
    val selectedLocalDate = remember { mutableStateOf(LocalDate.of(2000, 1, 1)) }
    val isSaving = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val loaded = UserStore.getUserInfo(context) ?: return@LaunchedEffect
        user.value = loaded
        // A missing or zero birthday leaves the picker on the default date.
        if (loaded.birthday > 0L) {
            selectedLocalDate.value = Instant.ofEpochMilli(loaded.birthday).atZone(ZoneId.systemDefault()).toLocalDate()
        }
    }
    ColumnBackgroundDark(navController = navController) {
        BirthdayColumn(
            title = title,
            controller = navController,
            currentUser = user,
            avatarPlaceholderRes = defaultDrawableId,
            selectedBirthday = selectedLocalDate,
            scope = scope,
            context = context,
            preferences = preferences,
            formatter = formatter,
            userId = tipModifyOk,
            token = tipModifyFailed,
            isSaving = isSaving,
        )
    }
}
