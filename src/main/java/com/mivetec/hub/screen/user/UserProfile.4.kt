/*
 * Builds the nickname-setting screen. It first takes the name stored under "userName" in the
 * "UserInfo" preferences, then replaces it with the nickname from UserStore once a one-time effect
 * loads the user. It then passes the shared state holders, scope and message strings to
 * SetNickNameContent inside a dark column with a back link. The launch helper runs
 * userProfileAction in a coroutine, and the trailing accessors read or write those holders.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.mivetec.hub.R
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the profile update in the given scope.
private fun launchUserProfileUpdate(
    scope: CoroutineScope,
    preferences: SharedPreferences,
    context: Context,
    s: String,
    controller: NavController,
    state: MutableIntState,
    state1: MutableState<String>,
    state2: MutableState<Boolean>
) {
    // The launch returns at once, so the caller continues before userProfileAction has run to its
    // end.
    scope.launch {
        userProfileAction(preferences, context, s, controller, state, state1, state2)
    }
}
@Composable
fun SetNickName(navController : NavController){
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the preferences lookup happens once per composition rather than on every
    // recomposition.
    val prefs = remember { context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE) }
    // The template turns the nullable result of getString into a non-null String; with no stored
    // name it is the empty default.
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
    // Keyed on Unit, this runs once when the screen enters composition; a null user or nickname
    // sets the saved nickname to empty, overwriting the value read from preferences.
    LaunchedEffect(key1 = Unit) {
        user.value =  UserStore.getUserInfo(context)
        savedNickName.value = user.value?.nickname ?: ""
    }
    ColumnBackgroundDark(
        showBack = true,
        path = "my",
        navContr = navController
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
/**
 * Writing the state makes composables that read it recompose.
 */
fun setCustomDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getUser(state: MutableState<User?>) = state.value
