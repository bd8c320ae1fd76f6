/*
 * Builds the user profile screens in Jetpack Compose: a summary page with avatar, nickname, gender
 * and birthday rows, plus separate pages for editing the nickname, gender and birthday. Each page
 * reads the "UserInfo" shared preferences and the stored User from UserStore in a LaunchedEffect.
 * Edits are kept in remembered state holders, and on confirm the page launches a save function in
 * its own coroutine scope while a Boolean state disables the button. The avatar runs from the
 * image picker through a square UCrop crop to onCropResult, which reads the cropped file into an
 * AvatarBinaryPayload, shows it at once and hands it to AvatarUploadTask. formatBirthdayToMillis,
 * buildMergedProfilePayload and buildAvatarFormDataMap turn stored values into plain numbers and
 * maps for requests.
 */
package com.mivetec.hub.screen.user

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.screen.login.SetPassword
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.conpenont.ScrollableDatePicker
import com.mivetec.hub.ui.conpenont.UnderlineTextField
import com.mivetec.hub.ui.theme.HubProfileTextStyles
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.yalantis.ucrop.UCrop
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 将 yyyy-MM-dd 格式的生日字符串转为当天零点 epoch 毫秒；无法解析返回 null。
 */
fun formatBirthdayToMillis(raw: String?): Long? {
    // Null, empty or whitespace-only input returns null before any parsing is tried.
    if (raw.isNullOrBlank()) return null
    // runCatching turns a parse exception from text such as "2000/01/01" or "2000-13-01" into
    // null. Midnight is taken in ZoneId.systemDefault(), so on a device in the UTC zone
    // "2000-01-01" gives 946684800000, while in a zone ahead of UTC the result is smaller by that
    // zone's offset.
    return runCatching {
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
    // A key is added only when its value passes its check, so a rejected value leaves that key out
    // entirely. Example: ("  abc  ", 1, 946684800000) gives {nickname=abc, sex="1",
    // birthday=946684800000}, and (" ", 5, 0) gives an empty map.
    val map = mutableMapOf<String, Any>()
    // The nickname is trimmed first, so whitespace-only text counts as empty and is left out.
    nickname?.trim()?.takeIf { it.isNotEmpty() }?.let { map["nickname"] = it }
    gender?.let {
        // Only 0, 1 and 2 are accepted, and the value is stored as a String. 0 therefore becomes
        // "0", while -1 or 3 add nothing.
        if (it in 0..2) map["sex"] = it.toString()
    }
    // Zero and negative millis count as no birthday. Positive values go into the map unchanged as
    // a Long.
    if (birthdayMillis != null && birthdayMillis > 0L) map["birthday"] = birthdayMillis
    return map
}

private fun shouldDeferProfileSubmit(context: Context): Boolean {
    if (SetPassword.needShowProfileButton.intValue == 1) return true
    return UserStore.getToken(context).isBlank()
}

/**
 * Summary page of the profile. Toast strings are resolved here, in composition, because
 * onCropResult and completeMergedProfile run from callbacks and coroutines, where stringResource
 * cannot be called. All state holders are created here and passed down, so the LaunchedEffect, the
 * two launchers and UserProfileContent share the same instances.
 */
@Composable
fun UserProfile(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps a single SharedPreferences lookup across recompositions. Every page in this
    // file reads the same "UserInfo" file.
    val sharedPreferences = remember { context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE) }
    val maleText = stringResource(R.string.male)
    val femaleText = stringResource(R.string.female)
    val operationSuccessText = stringResource(R.string.operation_success)
    val operationFailedText = stringResource(R.string.operation_failed)

    // Local copy of SetPassword.needShowProfileButton, filled in by the LaunchedEffect below.
    // UserProfileContent shows the submit button when it is 1 and hides it for any other value.
    val needShowProfileButton = remember { mutableIntStateOf(0) }
    val selectedGender = remember { mutableIntStateOf(0) }
    val selectedGenderText = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }

    val userInfo = remember { mutableStateOf<User?>(null) }
    val mainAvatarUri = remember {
        // Starts from the "avatar_uri" preference, or "" when that key is absent. The
        // LaunchedEffect replaces it with the stored user's avatar URL when that URL is not empty.
        mutableStateOf(sharedPreferences.getString("avatar_uri", "").orEmpty())
    }
    // The cropped image waiting for (or going through) the upload.
    val avatarPayload = remember { mutableStateOf<AvatarBinaryPayload?>(null) }
    // Read once per composition. The default "1970-01-01" is used when the key is missing, and the
    // text is shown in the birthday row exactly as stored.
    val birthday = remember {
        sharedPreferences.getString("birthday", "1970-01-01").toString()
    }

    // Declared before pickImageLauncher because the picker callback refers to it. UCrop's activity
    // result comes back here, and all handling is delegated to onCropResult with the current
    // scope, state holders and texts.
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

    // GetContent delivers null when the user backs out of the picker, and then nothing further
    // happens.
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Each crop writes to a new file in the app cache, named with the current time in millis,
        // so a later crop gets a fresh output path.
        val outputUri = Uri.fromFile(File(context.cacheDir, "avatar_crop_${System.currentTimeMillis()}.jpg"))
        // The crop is fixed to a square: free-style cropping is off, and both the options and the
        // builder ask for a 1:1 ratio. The JPEG is compressed at quality 92.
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
        // The crop activity's result arrives in cropLauncher, which passes it on to onCropResult.
        cropLauncher.launch(uCropIntent)
    }

    // Runs once when the page enters composition. It copies the password flow's flag, loads the
    // stored user and derives the gender label from it. Example: sex 2 gives femaleText, while sex
    // 0 or 1, a null user or any other value gives maleText.
    LaunchedEffect(Unit) {
        setNeedShow(needShowProfileButton, SetPassword.needShowProfileButton.intValue)

        val localUser = UserStore.getUserInfo(context)
        setUser(userInfo, localUser)
        setGender(selectedGender, localUser?.sex ?: 0)
        // When the stored user's avatar URL is not empty, it replaces the preference value in
        // mainAvatarUri. A null user or an empty URL keeps the preference value.
        val genderText = localUser?.avatar_url?.takeIf { it.isNotEmpty() }
        if (!genderText.isNullOrEmpty()) {
            setAvatarUri(mainAvatarUri, genderText)
        }
        // readGender reads the value setGender has just written, so the label follows the stored
        // user's sex, or 0 when there is no user.
        when (readGender(selectedGender)) {
            1 -> setGenderName(selectedGenderText, maleText)
            2 -> setGenderName(selectedGenderText, femaleText)
            else -> setGenderName(selectedGenderText, maleText)
        }
    }

    // Opens the system picker limited to image MIME types. The chosen image then goes through
    // UCrop.
    val onPickAvatar: () -> Unit = {
        pickImageLauncher.launch("image/*")
    }
    ColumnBackgroundDark(
        navActive = "my",
        navController = navController
    ) {
        // The state holders are passed rather than their values, so writes from the
        // LaunchedEffect, the crop result and the submit flow all redraw the rows.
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

/**
 * These helpers only write or read the given state holder. A write to intValue or value schedules
 * recomposition of whatever reads that holder.
 */
private fun setNeedShow(state: MutableIntState, value: Int) { state.intValue = value }

private fun setUser(state: MutableState<User?>, value: User?) { state.value = value }

private fun setGender(state: MutableIntState, value: Int) { state.intValue = value }

private fun setAvatarUri(state: MutableState<String>, value: String) { state.value = value }

private fun readGender(state: MutableIntState): Int = state.intValue

private fun setGenderName(state: MutableState<String>, value: String) { state.value = value }

// Handles the result of the UCrop activity: stores the cropped avatar and saves it in the background.
private fun onCropResult(
    result: ActivityResult,
    context: Context,
    scope: CoroutineScope,
    onError: String,
    avatarState: MutableState<AvatarBinaryPayload?>,
    successText: String,
    avatarUri: MutableState<String>,
) {
    // Any result other than RESULT_OK stops here. Only UCrop.RESULT_ERROR shows a toast, using
    // UCrop's message or the failure text when that message is null; a plain cancel is silent.
    if (result.resultCode != RESULT_OK) {
        if (result.resultCode == UCrop.RESULT_ERROR) {
            // An empty Intent is passed when the result carries no data, so getError still gets a
            // non-null argument.
            val error = UCrop.getError(result.data ?: Intent())
            Toast.makeText(
                context,
                error?.localizedMessage ?: onError,
                Toast.LENGTH_SHORT
            ).show()
        }
        return
    }
    // getOutput reads the cropped file's Uri from the result data, falling back to an empty Intent
    // when the data is null.
    val resultUri = UCrop.getOutput(result.data ?: Intent())
    if (resultUri != null) {
        // The state is set before the coroutine starts, so the cropped image shows at once and
        // the upload task reads the new payload from avatarState.
        avatarState.value = readAvatarBinaryPayload(context, resultUri)
        // If readAvatarBinaryPayload returned null, the state holds null and the avatar row falls
        // back to the profile URL or the default picture, but the upload task is still launched.
        // The task runs in the screen's remembered scope, which is cancelled when the page leaves
        // composition.
        scope.launch {
            AvatarUploadTask(context, onError, successText, avatarState, avatarUri).run()
        }
    } else {
        // A RESULT_OK that carries no output Uri is reported with the generic failure text.
        Toast.makeText(context, onError, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Lays out the summary page inside the ColumnScope given by ColumnBackgroundDark: a transparent
 * top bar with the back button, then four tappable cards. The avatar card starts the pick-and-crop
 * flow through onAvatarClick. The nickname, gender and birthday cards navigate to "SET_NICKNAME",
 * "SET_GENDER" and "SET_BIRTHDAY". stepState is UserProfile's needShowProfileButton holder and
 * loadingState is its isSubmitting holder.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.UserProfileContent(
    controller: NavController,
    onAvatarClick: () -> Unit,
    avatarState: MutableState<AvatarBinaryPayload?>,
    userState: MutableState<User?>,
    genderState: MutableState<String>,
    birthday: String,
    stepState: MutableIntState,
    scope: CoroutineScope,
    preferences: SharedPreferences,
    context: Context,
    failedText: String,
    loadingState: MutableState<Boolean>,
) {
    CenterAlignedTopAppBar(
        title = {},
        modifier = Modifier.statusBarsPadding(),
        navigationIcon = {
            BackButtonLight(controller, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f))
        },
        actions = {},
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
    )
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
                // Tapping anywhere on the avatar card starts the image picker.
                MyCard(
                    Modifier,
                    { onAvatarClick() },
                    RoundedCornerShape(20.dp),
                    LocalExtendedColors.current.myCardBackground,
                ) {
                    AvatarCardContent(controller, avatarState, userState)
                }

                // Nickname card
                MyCard(
                    Modifier,
                    { controller.navigate("SET_NICKNAME") },
                    RoundedCornerShape(20.dp),
                    LocalExtendedColors.current.myCardBackground,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .height(64.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.nickname),
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 8.dp),
                            color = MaterialTheme.colorScheme.onBackground,
                            style = HubProfileTextStyles.formRowTitle16,
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(0.6f),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Reads the nickname straight from userState, so the row updates once
                            // the stored user is loaded. A null user shows an empty text.
                            Text(
                                text = userState.value?.nickname ?: "",
                                modifier = Modifier.padding(end = 8.dp),
                                color = LocalExtendedColors.current.cardArrowIconColor,
                                textAlign = TextAlign.End,
                                style = HubProfileTextStyles.formRowValue14,
                            )
                            Icon(
                                painter = painterResource(R.drawable.ic_arrow_right),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = LocalExtendedColors.current.cardArrowIconColor,
                            )
                        }
                    }
                }

                // The gender card's value comes from genderState, the label derived in
                // UserProfile, not from the stored user directly.
                MyCard(
                    Modifier,
                    { controller.navigate("SET_GENDER") },
                    RoundedCornerShape(20.dp),
                    LocalExtendedColors.current.myCardBackground,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(64.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.gender),
                            modifier = Modifier.weight(1f).padding(start = 8.dp),
                            color = MaterialTheme.colorScheme.onBackground,
                            style = HubProfileTextStyles.formRowTitle16,
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(0.6f),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Shows the label set by UserProfile's LaunchedEffect; it is empty
                            // until that effect has run.
                            Text(
                                text = genderState.value,
                                modifier = Modifier.padding(end = 8.dp),
                                color = LocalExtendedColors.current.cardArrowIconColor,
                                textAlign = TextAlign.End,
                                style = HubProfileTextStyles.formRowValue14,
                            )
                            Icon(
                                painter = painterResource(R.drawable.ic_arrow_right),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = LocalExtendedColors.current.cardArrowIconColor,
                            )
                        }
                    }
                }

                MyCard(
                    Modifier,
                    { controller.navigate("SET_BIRTHDAY") },
                    RoundedCornerShape(20.dp),
                    LocalExtendedColors.current.myCardBackground,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(64.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.birthday),
                            modifier = Modifier.weight(1f).padding(start = 8.dp),
                            color = MaterialTheme.colorScheme.onBackground,
                            style = HubProfileTextStyles.formRowTitle16,
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(0.6f),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The birthday string passed in from UserProfile is shown unformatted.
                            Text(
                                text = birthday,
                                modifier = Modifier.padding(end = 8.dp),
                                color = LocalExtendedColors.current.cardArrowIconColor,
                                textAlign = TextAlign.End,
                                style = HubProfileTextStyles.formRowValue14,
                            )
                            Icon(
                                painter = painterResource(R.drawable.ic_arrow_right),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = LocalExtendedColors.current.cardArrowIconColor,
                            )
                        }
                    }
                }

                // The submit button is only shown on the first profile step.
                if (stepState.intValue == 1) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // Each tap launches completeMergedProfile in the page scope with the
                        // preferences, texts and state holders. enabled follows loadingState,
                        // which completeMergedProfile receives as its last argument.
                        Button(
                            onClick = {
                                scope.launch { completeMergedProfile(preferences, context, failedText, controller, stepState, userState, loadingState) }
                            },
                            modifier = Modifier.fillMaxWidth(0.8f).padding(top = 50.dp),
                            enabled = !loadingState.value,
                            shape = RoundedCornerShape(8.dp),
                        ) {
                            Text(
                                text = if (loadingState.value) {
                                    stringResource(R.string.loading)
                                } else {
                                    stringResource(R.string.complete)
                                },
                                color = Color.White,
                                style = HubProfileTextStyles.formButtonLabel16,
                            )
                        }
                    }
                }
            }

}

/** Avatar row: the freshly cropped image while it uploads, else the profile's avatar URL, else the default picture. */
@Composable
private fun AvatarCardContent(
    controller: NavController,
    avatarState: MutableState<AvatarBinaryPayload?>,
    userState: MutableState<User?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(80.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.avatar),
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            color = MaterialTheme.colorScheme.onBackground,
            style = HubProfileTextStyles.formRowTitle16,
        )
        // The same 48dp circular clip is used for both image sources; the default drawable is not
        // clipped.
        val avatarModifier = Modifier.size(48.dp).clip(CircleShape)
        val payload = avatarState.value
        val avatarUrl = userState.value?.avatar_url
        when {
            // Coil takes the raw ByteArray as its model, so the cropped image shows without
            // writing a file. Color.Unspecified on the default picture keeps the drawable's own
            // colors.
            payload != null -> AsyncImage(model = payload.bytes, contentDescription = null, modifier = avatarModifier, contentScale = ContentScale.Crop)
            !avatarUrl.isNullOrBlank() -> AsyncImage(model = avatarUrl, contentDescription = null, modifier = avatarModifier, contentScale = ContentScale.Crop)
            else -> Icon(
                painter = painterResource(R.drawable.tool_img_boy_big_def),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = Color.Unspecified,
            )
        }
        Icon(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = null,
            modifier = Modifier.padding(start = 8.dp).size(16.dp),
            tint = LocalExtendedColors.current.cardArrowIconColor,
        )
    }
}

/** A picked avatar image read into memory for the multipart upload. */
class AvatarBinaryPayload(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)

/**
 * Nickname page. savedNickName starts from the "userName" preference and is then overwritten by
 * the stored user's nickname, or by "" when there is no user or no nickname. SetNickNameContent
 * copies that value into the input field while the field is empty.
 */
@Composable
fun SetNickName(navController : NavController){
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE) }
    val nickname = remember { "${prefs.getString("userName", "")}" }
    val savedNickName = remember { mutableStateOf(nickname) }
    val newNickName = remember { mutableStateOf("") }
    val setNickname = stringResource(R.string.set_nickname)
    val enterNickname = stringResource(R.string.enter_nickname)

    // 定义提示文本
    val operationSuccess = stringResource(R.string.operation_success)
    val operationFailed = stringResource(R.string.operation_failed)

    // 定义弹窗显示状态
    val showCustomDialog = remember { mutableStateOf(false) }
    val user = remember { mutableStateOf<User?>(null) }
    /**
     * Runs once on entry. Writing savedNickName restarts the LaunchedEffect keyed on it in
     * SetNickNameContent, which then fills the field.
     */
    LaunchedEffect(key1 = Unit) {
        user.value =  UserStore.getUserInfo(context)
        savedNickName.value = user.value?.nickname ?: ""
    }
    ColumnBackgroundDark(
        navActive = "my",
        navController = navController
    ) {
        SetNickNameContent(
            setNickname = setNickname,
            navController = navController,
            enterNickname = enterNickname,
            savedNickName = savedNickName,
            newNickName = newNickName,
            scope = scope,
            context = context,
            prefs = prefs,
            operationSuccess = operationSuccess,
            operationFailed = operationFailed,
            showCustomDialog = showCustomDialog,
        )
    }
}
fun getSavedNickName(state: MutableState<String>) = state.value
private fun getNewNickName(state: MutableState<String>) = state.value
private fun isCustomDialogShown(state: MutableState<Boolean>) = state.value
fun setCustomDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getUser(state: MutableState<User?>) = state.value

// Nickname editing form: top bar, underlined nickname field and save button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetNickNameContent(
    setNickname: String,
    navController: NavController,
    enterNickname: String,
    savedNickName: MutableState<String>,
    newNickName: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    prefs: SharedPreferences,
    operationSuccess: String,
    operationFailed: String,
    showCustomDialog: MutableState<Boolean>,
) {
    val title = setNickname
    val placeholder = enterNickname
    val controller = navController
    // The field starts from the saved nickname once it has been loaded.
    val nickname = newNickName
    // Keyed on the saved nickname, so it reruns each time that value changes, but it only fills an
    // empty field and keeps text the user has already typed. Example: an empty field becomes "abc"
    // when the saved value becomes "abc", while a field holding "x" stays "x".
    LaunchedEffect(savedNickName.value) {
        if (nickname.value.isEmpty()) nickname.value = savedNickName.value
    }
    // Starts with the placeholder text and is passed to the field as its error text.
    val showPlaceholder = remember { mutableStateOf(placeholder) }

    // Local to this form and handed to saveNickname as its saving argument. The button's enabled
    // flag reads the same holder.
    val isSaving = remember { mutableStateOf(false) }

        CenterAlignedTopAppBar(
            title = {
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onBackground
                )
            },
            modifier = Modifier.statusBarsPadding(),
            navigationIcon = {
                BackButtonLight(
                    controller,
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            actions = {}
        )

        // 主内容
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // 输入框（居中）
            UnderlineTextField(
                value = nickname.value,
                onValueChange = remember(placeholder) {
                    {
                        // Every keystroke writes through to newNickName, the holder owned by
                        // SetNickName.
                        nickname.value = it
                        // An emptied field shows the placeholder text again
                        if (nickname.value.isEmpty()) {
                            showPlaceholder.value = placeholder
                        }
                    }
                },
                placeholder = placeholder,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                codeError = showPlaceholder.value
            )

            // 确认按钮
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 60.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {

                    // The lambda is remembered against the plain values it uses, so its identity
                    // stays stable across recompositions. nickname, showPlaceholder and isSaving
                    // are remembered holders, so reading them inside the lambda still sees their
                    // current values. An empty field only resets the error text to the placeholder
                    // and saves nothing.
                    Button(
                        onClick = remember(
                            placeholder,
                            scope,
                            context,
                            prefs,
                            controller,
                            operationSuccess,
                            operationFailed
                        ) {
                            {
                                if (nickname.value.isEmpty()) {
                                    showPlaceholder.value = placeholder
                                } else {
                                    // 执行保存操作
                                    scope.launch {
                                        // The save runs in the page scope and receives the
                                        // nickname holder itself, not a snapshot of its text.
                                        saveNickname(
                                            context = context,
                                            prefs = prefs,
                                            toastOpSuccess = operationSuccess,
                                            navController = controller,
                                            toastOpFailed = operationFailed,
                                            saving = isSaving,
                                            nickname = nickname
                                        )
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(0.8f),
                        enabled = !isSaving.value,
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("确认")
                    }

            }

        }
}

/**
 * Gender page. The selection starts from the "gender" preference, defaulting to 1, and the
 * LaunchedEffect then replaces it with the stored user's sex. GenderPageContent offers the two
 * choices 1 and 2 and writes into this same holder.
 */
@Composable
fun SetGender(controller: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sp = remember { context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE) }
    val gender = remember { mutableIntStateOf(sp.getInt("gender", 1)) }
    val title = stringResource(R.string.set_gender)
    val male = stringResource(R.string.i_am_male)
    val female = stringResource(R.string.i_am_female)
    val msgOk = stringResource(R.string.operation_success)
    val msgFail = stringResource(R.string.operation_failed)
    // Shared with GenderPageContent as isSubmitting. Its value is read during composition, so the
    // button's enabled state follows it.
    val saving = remember { mutableStateOf(false) }
    val me = remember { mutableStateOf<com.mivetec.hub.model.User?>(null) }
    // Load the stored user; a missing user or an unset gender (0) falls back to 1.
    LaunchedEffect(Unit) {
        me.value = UserStore.getUserInfo(context)
        gender.intValue = me.value?.sex ?: 1
        if (gender.intValue == 0) gender.intValue = 1
    }
    ColumnBackgroundDark(navController = controller, navActive = "my") {
        GenderPageContent(
            title = title,
            controller = controller,
            selectedGender = gender,
            maleText = male,
            femaleText = female,
            // Saved on the server first; the "gender" preference is written only after a 200.
            onSave = {
                if (!saving.value) {
                    // The launch is skipped whenever saving is already true, in addition to the
                    // button being disabled by the same flag.
                    scope.launch { saveGender(context, sp, msgOk, controller, msgFail, saving, gender) }
                }
            },
            isSubmitting = saving.value
        )
    }
}

// The gender picker page: its app bar, the two avatar choices with their
// selection marks, and the save button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GenderPageContent(
    title: String,
    controller: NavController,
    selectedGender: MutableIntState,
    maleText: String,
    femaleText: String,
    onSave: () -> Unit,
    isSubmitting: Boolean
) {
    CenterAlignedTopAppBar(
        title = { Text(text = title, color = MaterialTheme.colorScheme.onBackground) },
        modifier = Modifier.statusBarsPadding(),
        navigationIcon = { BackButtonLight(controller, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)) },
        actions = { },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fixed 70dp gap above the two choices, on top of the column's 12dp spacing.
        Spacer(modifier = Modifier.height(70.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 30.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ){
            // Tapping this column sets the holder to 1. The image overlay and label below both
            // read the holder, so they update on the next frame.
            Column(
                modifier = Modifier
                    .clickable { selectedGender.intValue = 1 },
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.tool_img_boy_big_def),
                    contentDescription = null,
                    modifier = Modifier
                        .size(72.dp)
                        .drawWithCache {
                            // The state is read inside the draw block, so a change of selection
                            // only redraws the overlay. The half-transparent black circle, with a
                            // radius of half the 72dp width, covers the round avatar whenever it
                            // is not the selected one.
                            onDrawWithContent {
                                drawContent()
                                // Dim the avatar unless it is the selected one
                                if (selectedGender.intValue != 1) {
                                    drawCircle(
                                        color = Color.Black.copy(alpha = 0.5f),
                                        radius = size.width / 2
                                    )
                                }
                            }
                        }
                )
                // The unselected choice gets an empty label, so only the selected side shows text.
                Text(
                    text = if (selectedGender.intValue == 1) maleText else "",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = HubProfileTextStyles.formRowValue14
                )
            }
            Column(
                modifier = Modifier
                    .clickable { selectedGender.intValue = 2 },
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.tool_img_girl_big_def),
                    contentDescription = null,
                    modifier = Modifier
                        .size(72.dp)
                        .drawWithCache {
                            // Same overlay as on the male image, but checked against 2.
                            onDrawWithContent {
                                drawContent()
                                // Dim the avatar unless it is the selected one
                                if (selectedGender.intValue != 2) {
                                    drawCircle(
                                        color = Color.Black.copy(alpha = 0.5f),
                                        radius = size.width / 2
                                    )
                                }
                            }
                        }
                )
                Text(
                    text = if (selectedGender.intValue == 2) femaleText else "",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = HubProfileTextStyles.formRowValue14
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(0.8f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onSave is invoked exactly as given. enabled mirrors isSubmitting, the saving flag
            // from SetGender.
            Button(
                onClick = onSave,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(8.dp)
            ) {
                Text(
                    text = stringResource(R.string.hub_user_profile_editor_save),
                    style = HubProfileTextStyles.formButtonLabel16
                )
            }
        }
    }
}

/**
 * Birthday editing layout inside a ColumnScope: a top bar, a round 120dp avatar, a wheel date
 * picker and a confirm button. The picker writes each change into selectedBirthday, and the button
 * passes that holder with the other arguments to confirmBirthday.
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
            // A non-empty avatar URL is loaded with Coil and clipped to a 60dp radius, which is
            // half of the 120dp surface. An empty URL shows the drawable id held in
            // avatarPlaceholderRes, which depends on gender.
            if (currentUser.value?.avatar_url?.isNotEmpty() == true) {
                AsyncImage(
                    model = currentUser.value?.avatar_url,
                    contentDescription = "",
                    modifier = Modifier.clip(RoundedCornerShape(60.dp)), contentScale = ContentScale.FillWidth,
                    onError = {
                        AppLogUtils.e("TAG", "HubPreview: ???????" + currentUser.value?.avatar_url)
                    }
                )
            } else {
                Icon(
                    painter = painterResource(avatarPlaceholderRes.intValue),
                    contentDescription = null,
                    modifier = Modifier.size(72.dp), // 禁用图标默认着色
                    tint = Color.Unspecified
                )
            }
        }
    }

    // The picker receives the current date and the years 1970 to 2030. Each change is logged and
    // written back to selectedBirthday, which recomposes the picker with the new date.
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

        // confirmBirthday is called directly rather than in a coroutine, because it launches the
        // save itself. enabled follows isSaving.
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
    // Passed through BirthdayColumn and confirmBirthday to saveBirthday as displayFormatter.
    val formatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd") }
    val user = remember { mutableStateOf(User()) }
    // The picker shows 2000-01-01 until the stored user loads. A missing user, or a birthday of 0
    // or less, keeps that date.
    val selectedLocalDate = remember { mutableStateOf(LocalDate.of(2000, 1, 1)) }
    val isSaving = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val loaded = UserStore.getUserInfo(context) ?: return@LaunchedEffect
        user.value = loaded
        if (loaded.birthday > 0L) {
            // Epoch millis are turned back into a local date in the device zone, the reverse of
            // confirmBirthday. On a device in the UTC zone, 946684800000 gives 2000-01-01.
            selectedLocalDate.value = Instant.ofEpochMilli(loaded.birthday).atZone(ZoneId.systemDefault()).toLocalDate()
        }
    }
    ColumnBackgroundDark(navController = navController) {
        // tipModifyOk is passed as userId and tipModifyFailed as token. confirmBirthday forwards
        // them to saveBirthday as its success and failure toast texts.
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

/**
 * Converts the selected date to midnight epoch millis before launching, so the value sent is the
 * date at tap time even if the picker changes afterwards. Example: 1990-05-20 on a device in the
 * UTC zone gives 643161600000. The uid and token parameters carry the success and failure texts
 * into saveBirthday.
 */
private fun confirmBirthday(
    scope: CoroutineScope,
    birthday: MutableState<LocalDate>,
    context: Context,
    sp: SharedPreferences,
    token: String,
    navController: NavController,
    uid: String,
    user: MutableState<User>,
    formatter: DateTimeFormatter,
    saving: MutableState<Boolean>,
) {
    // Selected date at local midnight, as epoch milliseconds
    val selectedMillis = birthday.value
        .atStartOfDay(ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
    // Besides the millis, saveBirthday receives the date holder and the formatter.
    scope.launch {
        saveBirthday(
            millis = selectedMillis,
            context = context,
            prefs = sp,
            toastOpSuccess3 = uid,
            navController = navController,
            toastOpFailed3 = token,
            saving = saving,
            selectedLocalDate = birthday,
            displayFormatter = formatter,
        )
    }
}


/**
 * Draws two shapes behind the image: a white circle with a radius of half the smaller side, then a
 * faint translucent black rectangle over the whole box. The box wraps the image, so both shapes
 * match the image's bounds, and the image is aligned to the top start.
 */
@Composable
fun MaskedImage(imgId: Int) {
    val image = painterResource(id = imgId)
    Box(
        modifier = Modifier
            .drawBehind {
                // 绘制圆形
                drawCircle(
                    color = Color.White, // 圆形颜色
                    radius = size.minDimension / 2 // 半径为较小尺寸的一半
                )
                // Drawn after the circle, so the tint also lies over the circle.
                drawRect(
                    color = Color(0x1e000000),
                    size = size
                )
            },
        contentAlignment = Alignment.TopStart // 图片对齐方式
    ) {
        Image(painter = image, contentDescription = null)
    }
}

/**
 * Reads the whole image at uri into memory. The MIME type comes from the content resolver, falling
 * back to "image/jpeg" when it reports none, and it picks the extension: "image/png" gives png,
 * "image/webp" gives webp and anything else gives jpg. A random UUID in the file name makes each
 * payload's name unique.
 */
private fun readAvatarBinaryPayload(context: Context, uri: Uri): AvatarBinaryPayload? {
    val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
    val ext = when {
        mimeType.contains("png") -> "png"
        mimeType.contains("webp") -> "webp"
        else -> "jpg"
    }
    val fileName = "avatar_${UUID.randomUUID()}.$ext"
    // A null input stream makes the function return null. readBytes loads the entire file, and an
    // IOException while reading is not caught here.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    return AvatarBinaryPayload(
        fileName = fileName,
        mimeType = mimeType,
        bytes = bytes,
    )
}

/**
 * Returns null for a null payload. Otherwise it returns four entries with "field" fixed to
 * "avatar", and the map holds the payload's own ByteArray rather than a copy.
 */
fun buildAvatarFormDataMap(payload: AvatarBinaryPayload?): Map<String, Any?>? {
    if (payload == null) return null
    return mapOf(
        "field" to "avatar",
        "fileName" to payload.fileName,
        "mimeType" to payload.mimeType,
        "bytes" to payload.bytes,
    )
}
