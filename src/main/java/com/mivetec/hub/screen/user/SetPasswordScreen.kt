/*
 * Renders a screen where the user types a new password twice, checks it locally, and sends it to
 * Service.userResetPasswordCommon with the phone, email and verification code held in SetPassword.
 * Compose state holds the two inputs, an error for each field, one general error line and a
 * loading flag. The button handler reads and writes that state, then launches the request in the
 * screen's coroutine scope. SetPassword.passwordType decides whether an account heading shows,
 * whether the email replaces the phone as contact, and which success toast appears. On a 200
 * response the stored token and UserStore are cleared before navigating to USER_CENTER.
 */
package com.mivetec.hub.screen.user

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.screen.login.SetPassword
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.LoadingDialogRow
import com.mivetec.hub.ui.conpenont.UnderlineTextField
import com.mivetec.hub.utils.encryptPhoneNumber
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The opt-in is required because CenterAlignedTopAppBar and TopAppBarDefaults.topAppBarColors are
 * marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetPasswordScreen(
    navController: NavController
) {
    // The context is captured once during composition, because the click handler and coroutine use
    // it later for toasts, the network call and clearing preferences.
    val context = LocalContext.current
    val probabilityKey = remember { mutableStateOf(0L) }
    // Holds the first entry. Only this field's value goes into the request body, after the
    // confirmation has been checked against it.
    val password = remember { mutableStateOf<String>("") }
    val password1 = remember { mutableStateOf<String>("") }
    val coroutineScope = rememberCoroutineScope()
    // Holds the general error line shown in red under the rules text. It receives the mismatch
    // message, server failures and exceptions, and nothing resets it to empty.
    val res = remember { mutableStateOf<String>("") }
    // Holds the per-field messages passed to each UnderlineTextField as codeError. An empty string
    // means no error is shown.
    val passwordError = remember { mutableStateOf<String>("") }
    val password1Error = remember { mutableStateOf<String>("") }
    val isFocused = remember { mutableStateOf<Boolean>(false) }
    // Set true around the network call. It drives the LoadingDialogRow at the bottom of the
    // screen.
    val loggingIn = remember { mutableStateOf(false) }
    val count = remember { mutableStateOf(0) }

    // stringResource is a composable function, so every text is resolved here. The onClick lambda
    // and the coroutine are not composable and cannot call it.
    val passwordSet = stringResource(R.string.password_set)
    val yourAccountPrefix = stringResource(R.string.your_account_prefix)
    val pleaseSetPassword = stringResource(R.string.please_set_password)
    val inputPasswordPlaceholder = stringResource(R.string.input_password_placeholder)
    val passwordConfirmPlaceholder = stringResource(R.string.password_confirm_placeholder)
    val passwordRules = stringResource(R.string.password_rules)
    val modifySuccessRelogin = stringResource(R.string.modify_success_relogin)
    val modifySuccessPassword = stringResource(R.string.modify_success_password)
    val operationFailedText = stringResource(R.string.operation_failed)
    val sendExceptionText = stringResource(R.string.send_exception)
    val nextStep = stringResource(R.string.next_step)
    val closedText = stringResource(R.string.closed)
    val validatingText = stringResource(R.string.validating)

    ColumnBackgroundDark(navController = navController) {
        // 顶部菜单栏
        CenterAlignedTopAppBar(
            title = {
                Text(
                    text = passwordSet,
                    color = MaterialTheme.colorScheme.onBackground
                )
            },
            navigationIcon = {
                BackButtonLight(
                    navController,
                    tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            actions = {
                // 右侧图标
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent
            )
        )
        val isEncrypted = remember { mutableStateOf(false) }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The "your account" heading and masked contact appear only when passwordType is 2 or
            // 4. Other types skip straight to the prompt.
            if (SetPassword.passwordType.intValue == 2 || SetPassword.passwordType.intValue == 4) {
                Text(
                    yourAccountPrefix,
                    modifier = Modifier,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 24.sp
                )
                if (SetPassword.passwordType.intValue == 3) {
                    Text(
                        text = encryptPhoneNumber(SetPassword.email.value),
                        modifier = Modifier.padding(vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 28.sp,
                    )
                } else {
                    // encryptPhoneNumber formats the phone stored in SetPassword for display. The
                    // raw value still goes into the request.
                    Text(
                        text = encryptPhoneNumber(SetPassword.phone.value),
                        modifier = Modifier.padding(vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 28.sp,
                    )
                }
            }

            Text(
                pleaseSetPassword,
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp
            )
            // 输入框
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Typing any non-empty text clears the field's error right away. Deleting back to
                // empty does not restore the error; that happens only on the next button press.
                UnderlineTextField(
                    value = password.value,
                    onValueChange = { password.value = it
                        if (password.value.isNotEmpty()) {
                            passwordError.value = ""
                        }
                    },
                    placeholder = inputPasswordPlaceholder,
                    keyboardOptions = KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Password),
                    codeError = passwordError.value
                )
                // The confirmation field follows the same rule as the first field, with its own
                // error state.
                UnderlineTextField(
                    value = password1.value,
                    onValueChange = { password1.value = it
                        if (password1.value.isNotEmpty()) {
                            password1Error.value = ""
                        }
                    },
                    placeholder = passwordConfirmPlaceholder,
                    keyboardOptions = KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Password),
                    codeError = password1Error.value
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        vertical = 6.dp
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        passwordRules,
                        modifier = Modifier,
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 14.sp
                    )
                }
                // Shows res, which stays empty and takes no visible text until a check or request
                // puts a message in it.
                Text(
                    res.value,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 16.sp
                )
            }

            // 底部按钮
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 40.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The checks run in a fixed order, and each failing check stops the handler with
                // return@Button, so one press shows at most one message. For example, "abc" fails
                // the length check and never reaches the regex.
                Button(
                    onClick = {
                        val pwd = password.value
                        val pwd1 = password1.value

                        if (pwd.isEmpty()) {
                            passwordError.value = inputPasswordPlaceholder
                            return@Button
                        }
                        if (pwd.length < 8) {
                            // Fewer than 8 characters shows the rules text under the first field.
                            // For example, "abc1234" has 7 characters and stops here.
                            passwordError.value = passwordRules
                            return@Button
                        }
                        val passwordRegex = "^(?=.*[A-Za-z])(?=.*\\d).+".toRegex()
                        if (!passwordRegex.matches(pwd)) {
                            passwordError.value = passwordRules
                            return@Button
                        }
                        if (pwd1.isEmpty()) {
                            // The confirmation is checked only after the first password has passed
                            // every rule.
                            password1Error.value = passwordConfirmPlaceholder
                            return@Button
                        }
                        if (pwd1 != pwd) {
                            // A mismatch goes into the general res line rather than a field error.
                            // It reuses the rules text as the message.
                            res.value = passwordRules
                            return@Button
                        }
                        val body = HashMap<String, Any>()
                        body.put("contact", SetPassword.phone.value)
                        body.put("verification_code", SetPassword.verifyCode.value)
                        body.put("new_password", password.value)
                        if (SetPassword.passwordType.intValue == 3 || SetPassword.passwordType.intValue == 4) {
                            // HashMap.put replaces the existing "contact" key. So for type 3 or 4
                            // the email is sent instead of the phone, and the map never holds
                            // both.
                            body.put("contact", SetPassword.email.value)
                        }
                        val bodyString = Gson().toJson(body)
                        coroutineScope.launch {
                            try {
                                // Setting the flag before the suspend call shows the loading
                                // dialog for the whole wait.
                                loggingIn.value = true
                                val response = Service.userResetPasswordCommon(context, bodyString)
                                // The flag is reset before the code is checked, so the dialog
                                // closes on both success and failure. The catch block resets it
                                // again when the call throws.
                                loggingIn.value = false
                                if (response.code == 200) {
                                    // Only type 5 gets the plain success message. Every other type
                                    // gets the message that asks for a new login.
                                    if (SetPassword.passwordType.intValue == 5) {
                                        Toast.makeText(context, modifySuccessPassword, Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(context, modifySuccessRelogin, Toast.LENGTH_SHORT).show()
                                    }
                                    // The "token" entry and UserStore are cleared on every
                                    // success, whatever the passwordType.
                                    SharedPreferencesUtils.clearSharedPreferences(context, "token")
                                    UserStore.clear(context)
                                    // The 1200 ms pause lets the short toast show before
                                    // navigation replaces the screen. navigate runs after the
                                    // delay, on the coroutine's main-thread context.
                                    delay(1200)
                                    navController.navigate("USER_CENTER")
                                } else {
                                    // A non-200 code writes the failed text, a full-width colon
                                    // and the server's msg into res.
                                    res.value = operationFailedText + "：" + response.msg
                                }
                            } catch (e: Exception) {
                                loggingIn.value = false
                                // Falls back to the resource text when the exception has no
                                // localized message.
                                res.value = e.localizedMessage ?: sendExceptionText
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    // White text is set explicitly here instead of relying on the button's content
                    // color.
                    Text(
                        nextStep,
                        color = Color.White,
                        fontSize = MaterialTheme.typography.titleMedium.fontSize
                    )
                }
            }
            /**
             * 加载对话
             */
            LoadingDialogRow(
                onDismissRequest = { loggingIn.value = false },
                onContentClick = { Toast.makeText(context, closedText, Toast.LENGTH_SHORT).show() },
                isLoading = loggingIn.value,
                content = validatingText
            )
        }
    }
}
