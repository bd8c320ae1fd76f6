/*
 * Lets the signed-in user set a password by typing it twice, then sends it to the server and moves
 * on. The account shown at the top comes from the shared SetPassword state: a masked phone number
 * for some password types and the email for the rest. Input is checked locally in order (empty,
 * length, letter plus digit, confirmation present, match), and the first failure is written into
 * an error string shown under the fields. Only a fully valid entry launches
 * Service.userSetPassword in a coroutine. On success the screen either pops back or opens the
 * profile page, depending on whether the stored user already has sex and birthday set.
 */
package com.mivetec.hub.screen.user

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.screen.login.SetPassword
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.LoadingDialogRow
import com.mivetec.hub.ui.conpenont.UnderlineTextField
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResetPassword(navController: NavController) {

    val context = LocalContext.current

    // All strings are resolved here during composition, because stringResource is composable and
    // cannot be called inside the click handler or the launched coroutine that use them.
    val passwordSetupText = stringResource(R.string.password_set)
    val skipText = stringResource(R.string.skip)
    val yourAccountText = stringResource(R.string.your_account_prefix)
    val pleaseSetPasswordText = stringResource(R.string.please_set_password)
    val passwordPlaceholderText = stringResource(R.string.enter_password)
    val passwordConfirmText = stringResource(R.string.password_confirm_placeholder)
    val passwordMismatchText = stringResource(R.string.password_mismatch)
    val passwordRulesText = stringResource(R.string.password_rules)
    val completeText = stringResource(R.string.complete)
    val loginFailidText = stringResource(R.string.login_failed)
    val loginErrorText = stringResource(R.string.login_exception)

    var refreshTrigger by remember { mutableStateOf(0L) }
    var password by remember { mutableStateOf("") }
    var passwordAgain by remember { mutableStateOf("") }
    var originNumber by remember { mutableStateOf("") }
    var successMessageText = stringResource(R.string.modify_success_password)


    val coroutineScope = rememberCoroutineScope()
    var mismatchError by remember { mutableStateOf("") }
    var passwordError by remember { mutableStateOf("") }
    var passwordAgainError by remember { mutableStateOf("") }
    // showDialog is the re-entry guard for submitting and stays true until the request's finally
    // block runs, while isLoading only drives the loading overlay and can be cleared early by
    // dismissing it.
    var showDialog by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    var countdown by remember { mutableStateOf(0) }

    // This runs on every recomposition, so originNumber is recomputed from SetPassword each time
    // rather than kept from a previous pass.
    if (SetPassword.passwordType.intValue == 0 ||
        SetPassword.passwordType.intValue == 2 ||
        SetPassword.passwordType.intValue == 5) {
        // 手机登录，中间四位打码
        originNumber = SetPassword.phone.value
        if (originNumber.length > 0) {
            // Keeps the first three characters and everything from index 7 on, so "13812345678" is
            // shown as "138****5678".
            originNumber = originNumber.substring(0, 3) + "****" + originNumber.substring(7)
        }
    } else {
        // 邮箱登录
        originNumber = SetPassword.email.value
    }

    var deviceId by remember { mutableStateOf("") }

    LaunchedEffect(key1 = refreshTrigger) {
        deviceId = UserStore.getToken(context)
    }

    ColumnBackgroundDark(
        navController = navController
    ) {
        CenterAlignedTopAppBar(
            title = {
                Text(
                    text = passwordSetupText,
                    color = MaterialTheme.colorScheme.background
                )
            },
            navigationIcon = { BackButtonLight(navController, MaterialTheme.colorScheme.background.copy(alpha = 0.8f)) },
            actions = {
                Text(
                    text = skipText,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                    modifier = Modifier
                        .padding(end = 16.dp)
                        .clickable {
                            // 跳过：移除当前页，失败时再尝试普通回退
                            val destinationId = navController.currentBackStackEntry?.destination?.id
                            // Popping the current destination with inclusive=true removes this
                            // page itself; every Throwable from navigation is swallowed so tapping
                            // skip cannot crash the screen, and the outer catch falls back to a
                            // plain pop.
                            try {
                                if (destinationId != null) {
                                    try {
                                        navController.popBackStack(destinationId, true)
                                    } catch (e: Throwable) {
                                        Unit
                                    }
                                } else {
                                    try {
                                        navController.popBackStack()
                                    } catch (e: Throwable) {
                                        Unit
                                    }
                                }
                            } catch (e: Throwable) {
                                try {
                                    navController.popBackStack()
                                } catch (e: Throwable) {
                                    Unit
                                }
                            }
                        }
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent
            )
        )

        var passwordVisible by remember { mutableStateOf(false) }

        // Welcome
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 40.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = yourAccountText,
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.titleLarge.fontSize,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = originNumber,
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.titleLarge.fontSize,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = pleaseSetPasswordText,
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Typing clears the field's error as soon as the text is non-empty, but the error
                // is only set again on the next press of the button.
                UnderlineTextField(
                    value = password,
                    onValueChange = {
                        password = it
                        if(password.length > 0) {
                            passwordError = ""
                        }
                    },
                    placeholder = passwordPlaceholderText,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    codeError = passwordError
                )
                // 密码确认输入框
                UnderlineTextField(
                    value = passwordAgain,
                    onValueChange = {
                        passwordAgain = it
                        if(passwordAgain.length > 0) {
                            passwordAgainError = ""
                        }
                    },
                    placeholder = passwordConfirmText,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    codeError = passwordAgainError
                )
                // Dismissing or tapping the overlay hides the spinner only; the request keeps
                // running and showDialog still blocks a second submit until it finishes.
                LoadingDialogRow(
                    onDismissRequest = { isLoading = false },
                    onContentClick = { isLoading = false },
                    isLoading = isLoading
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = passwordRulesText,
                        modifier = Modifier,
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 14.sp
                    )
                }
                // mismatchError is set only when the two entries differ and is cleared only after
                // every check passes, so it stays visible while the user fixes other fields.
                Text(
                    text = mismatchError,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 16.sp
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 40.dp, end = 20.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Checks run in a fixed order and stop at the first failure, so only one error
                // message is set per press.
                Button(
                    onClick = {
                        if (password.length == 0) {
                            // The placeholder string is reused as the error text for an empty
                            // password.
                            passwordError = passwordPlaceholderText
                            return@Button
                        }
                        if (password.length < 8) {
                            passwordError = passwordRulesText
                            return@Button
                        }
                        if (!password.matches(Regex("^(?=.*[A-Za-z])(?=.*\\d).+"))) {
                            passwordError = passwordRulesText
                            return@Button
                        }
                        if (passwordAgain.length == 0) {
                            passwordAgainError = passwordConfirmText
                            return@Button
                        }
                        if (passwordAgain != password) {
                            // The comparison is exact and case-sensitive, and this error goes into
                            // the shared line under the rules instead of either field.
                            mismatchError = passwordMismatchText
                            return@Button
                        }
                        mismatchError = ""
                        if (showDialog) return@Button
                        showDialog = true
                        isLoading = true
                        val map = hashMapOf<String, String>()
                        map["password"] = password
                        val paramsJson = Gson().toJson(map)
                        coroutineScope.launch {
                            // The password is sent as a JSON object with a single "password" key
                            // built from the map above.
                            try {
                                val reply = Service.userSetPassword(context, paramsJson)
                                // Any code other than 200 counts as failure and shows the server's
                                // msg; returning here still runs the finally block, so the button
                                // is usable again.
                                if (reply.code != 200) {
                                    Toast.makeText(context, "$loginFailidText: ${reply.msg}", Toast.LENGTH_SHORT).show()
                                    return@launch
                                }
                                // The user is read from local storage only after the server
                                // accepts the password, and only to choose where to navigate next.
                                val user = UserStore.getUser(context)

                                Toast.makeText(context, successMessageText, Toast.LENGTH_SHORT).show()
                                // 资料已完善（性别和生日都已设置）时直接返回上一级
                                if (user?.sex != 0 && user?.birthday != 0L) {
                                    // With a null user both safe calls yield null, which is not
                                    // equal to 0 or 0L, so a missing user also pops back; a user
                                    // with sex set but birthday 0 goes on to the profile page
                                    // instead.
                                    navController.popBackStack()
                                    return@launch
                                }
                                // 延迟 1.8 秒再跳转，让 Toast 有时间显示
                                delay(1800)

                                // 导航前设置按钮显示形态
                                com.mivetec.hub.screen.login.SetPassword.setProfileButton(1)

                                // 跳转到资料页，并移除当前页
                                navController.navigate("USER_PROFILE") {
                                    // Removing RESET_PASSWORD inclusively means pressing back on
                                    // the profile page does not return to this screen, and
                                    // launchSingleTop stops a second profile entry from being
                                    // stacked if one is already on top.
                                    popUpTo("RESET_PASSWORD") { inclusive = true }
                                    launchSingleTop = true
                                }
                            } catch (ex: Exception) {
                                // Network or parsing exceptions are shown as a toast with the
                                // exception message instead of propagating out of the coroutine.
                                Toast.makeText(context, "$loginErrorText: ${ex.message}", Toast.LENGTH_SHORT).show()
                            } finally {
                                // The finally block runs on every exit path, including both early
                                // returns, so the guard and spinner are always reset.
                                showDialog = false
                                isLoading = false
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(
                        text = completeText,
                        color = Color.White,
                        fontSize = MaterialTheme.typography.titleMedium.fontSize
                    )
                }
            }
        }
    }
}
