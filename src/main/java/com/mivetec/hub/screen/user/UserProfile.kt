package com.mivetec.hub.screen.user

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.mivetec.hub.R
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.screen.login.SetPassword
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.yalantis.ucrop.UCrop
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 将 yyyy-MM-dd 格式的生日字符串转为当天零点 epoch 毫秒；无法解析返回 null。
 */
fun formatBirthdayToMillis(raw: String?): Long? {
    if (raw.isNullOrBlank()) return null
    return runCatching {
        // The pattern needs two-digit month and day, so "2000-1-5" fails to parse and yields null
        // instead of throwing.
        LocalDate.parse(raw, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    }.getOrNull()
}

/**
 * 仅包含有值的键。
 */
fun buildMergedProfilePayload(
    nickname: String?,
    gender: Int?,
    birthdayMillis: Long?
): MutableMap<String, Any> {
    val map = mutableMapOf<String, Any>()
    // A nickname that is blank after trimming is omitted rather than sent empty.
    nickname?.trim()?.takeIf { it.isNotEmpty() }?.let { map["nickname"] = it }
    gender?.let {
        // Genders outside 0..2 are left out; kept values go under "sex" as strings.
        if (it in 0..2) map["sex"] = it.toString()
    }
    // Zero or negative millis are dropped, so "1970-01-01" parsed in a zone east of UTC (e.g.
    // UTC+8 gives -28,800,000) never reaches the payload.
    if (birthdayMillis != null && birthdayMillis > 0L) map["birthday"] = birthdayMillis
    return map
}

private fun shouldDeferProfileSubmit(context: Context): Boolean {
    // Submission is deferred while the shared flag equals 1 or when no login token is stored.
    if (SetPassword.needShowProfileButton.intValue == 1) return true
    return UserStore.getToken(context).isBlank()
}

@Composable
fun UserProfile(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sharedPreferences = remember { context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE) }
    val maleText = stringResource(R.string.male)
    val femaleText = stringResource(R.string.female)
    val operationSuccessText = stringResource(R.string.operation_success)
    val operationFailedText = stringResource(R.string.operation_failed)

    val needShowProfileButton = remember { mutableIntStateOf(0) }
    val selectedGender = remember { mutableIntStateOf(0) }
    val selectedGenderText = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }

    val userInfo = remember { mutableStateOf<User?>(null) }
    val mainAvatarUri = remember {
        mutableStateOf(sharedPreferences.getString("avatar_uri", "").orEmpty())
    }
    // The cropped image waiting for (or going through) the upload.
    val avatarPayload = remember { mutableStateOf<AvatarBinaryPayload?>(null) }
    val birthday = remember {
        sharedPreferences.getString("birthday", "1970-01-01").toString()
    }

    val cropLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onCropResult(
            context = context,
            scope = scope,
            onError = operationFailedText,
            avatarState = avatarPayload,
            successText = operationSuccessText,
            avatarUri = mainAvatarUri,
            result = result
        )
    }

    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The timestamp gives each pick its own cache file, so an earlier crop output is not
        // overwritten.
        val outputUri = Uri.fromFile(File(context.cacheDir, "avatar_crop_${System.currentTimeMillis()}.jpg"))
        val uCropOptions = UCrop.Options().apply {
            setFreeStyleCropEnabled(false)
            setHideBottomControls(false)
            setToolbarTitle(context.getString(R.string.avatar))
            setCompressionQuality(92)
            withAspectRatio(1f, 1f)
        }
        val uCropIntent = UCrop.of(uri, outputUri)
            .withOptions(uCropOptions)
            .withAspectRatio(1f, 1f)
            .getIntent(context)
        cropLauncher.launch(uCropIntent)
    }

    // Keyed on Unit, this loads the stored profile only once while the screen stays in
    // composition.
    LaunchedEffect(Unit) {
        setNeedShow(needShowProfileButton, SetPassword.needShowProfileButton.intValue)

        val localUser = UserStore.getUserInfo(context)
        setUser(userInfo, localUser)
        setGender(selectedGender, localUser?.sex ?: 0)
        // A non-empty stored avatar URL replaces the avatar URI read from preferences; an empty or
        // missing one keeps the preference value.
        val genderText = localUser?.avatar_url?.takeIf { it.isNotEmpty() }
        if (!genderText.isNullOrEmpty()) {
            setAvatarUri(mainAvatarUri, genderText)
        }
        // Only 2 maps to female text; 0, 1 and any other value all show male.
        when (readGender(selectedGender)) {
            1 -> setGenderName(selectedGenderText, maleText)
            2 -> setGenderName(selectedGenderText, femaleText)
            else -> setGenderName(selectedGenderText, maleText)
        }
    }

    val onPickAvatar: () -> Unit = {
        pickImageLauncher.launch("image/*")
    }
    ColumnBackgroundDark(
        navController = navController
    ) {
        UserProfileContent(
            navController,
            onPickAvatar,
            avatarPayload,
            userInfo,
            selectedGenderText,
            birthday,
            needShowProfileButton,
            scope,
            sharedPreferences,
            context,
            operationFailedText,
            isSubmitting
        )
    }
}

private fun setNeedShow(state: MutableIntState, value: Int) { state.intValue = value }

private fun setUser(state: MutableState<User?>, value: User?) { state.value = value }

private fun setGender(state: MutableIntState, value: Int) { state.intValue = value }

private fun setAvatarUri(state: MutableState<String>, value: String) { state.value = value }

private fun readGender(state: MutableIntState): Int = state.intValue

private fun setGenderName(state: MutableState<String>, value: String) { state.value = value }
