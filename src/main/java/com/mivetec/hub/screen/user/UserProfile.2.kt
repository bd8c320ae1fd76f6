package com.mivetec.hub.screen.user

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import androidx.navigation.NavController
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.model.User
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.HubProfileTextStyles
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.yalantis.ucrop.UCrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handles the result of the UCrop activity: stores the cropped avatar and saves it in the background.
internal fun onCropResult(
    result: ActivityResult,
    context: Context,
    scope: CoroutineScope,
    onError: String,
    avatarState: MutableState<AvatarBinaryPayload?>,
    successText: String,
    avatarUri: MutableState<String>,
) {
    // Every non-OK result stops here. Only UCrop.RESULT_ERROR shows a toast, so a cancelled crop
    // closes silently and keeps the current avatar.
    if (result.resultCode != RESULT_OK) {
        if (result.resultCode == UCrop.RESULT_ERROR) {
            // result.data can be null. An empty Intent lets getError still be called, and a
            // missing error then falls back to the onError text.
            val error = UCrop.getError(result.data ?: Intent())
            Toast.makeText(
                context,
                error?.localizedMessage ?: onError,
                Toast.LENGTH_SHORT
            ).show()
        }
        return
    }
    // Same null guard as the error path: with no data, getOutput gets an empty Intent instead of a
    // null one.
    val resultUri = UCrop.getOutput(result.data ?: Intent())
    if (resultUri != null) {
        // The state is set before the coroutine starts, so the cropped image shows at once and
        // the upload task reads the new payload from avatarState.
        avatarState.value = readAvatarBinaryPayload(context, resultUri)
        scope.launch {
            AvatarUploadTask(context, onError, successText, avatarState, avatarUri).run()
        }
    } else {
        // An OK result with no output URI counts as a failure and gets the same generic message.
        Toast.makeText(context, onError, Toast.LENGTH_SHORT).show()
    }
}

/**
 * CenterAlignedTopAppBar and TopAppBarDefaults are experimental Material3 APIs and need this
 * opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.UserProfileContent(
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
    // A transparent container lets the screen background show behind the bar, and
    // statusBarsPadding keeps it below the system status bar.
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
                // The card click only calls onAvatarClick. Picking and cropping start outside this
                // composable, and their result comes back through onCropResult.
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

                // The route string must match a destination registered on this NavController, or
                // navigate throws.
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
                        // Unweighted children are measured before weighted ones, so this value row
                        // claims 60% of the width first. In a 360dp row with 16dp padding on each
                        // side, that is 196.8dp, and the title gets the rest.
                        Row(
                            modifier = Modifier.fillMaxWidth(0.6f),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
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
                        // Same 60% split as the gender row, so both value columns line up.
                        Row(
                            modifier = Modifier.fillMaxWidth(0.6f),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // birthday is a plain String, so a new value shows only when the
                            // caller recomposes with it.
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
                        // The button is disabled and shows the loading label while loadingState is
                        // true, so taps during a submit are ignored and cannot start a second one.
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
        val avatarModifier = Modifier.size(48.dp).clip(CircleShape)
        val payload = avatarState.value
        val avatarUrl = userState.value?.avatar_url
        when {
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
