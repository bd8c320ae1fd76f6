/*
 * Two-step password change flow built as Compose screens. PasswordAlert loads the stored user,
 * prefills the phone field with its contact and collects a verification code. Once both fields are
 * non-empty, it writes them into SetPassword and navigates to the SET_NEW_PASSWORD route.
 * SetNewPassword reads phone and code back from SetPassword and checks the new password and its
 * confirmation locally. It then serializes contact, code and new password to JSON with Gson and
 * hands the result to resetPasswordAndRelogin in a coroutine. The two screens share data only
 * through SetPassword, so SetNewPassword depends on the first screen having set both values.
 */
package com.mivetec.hub.screen.user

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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.screen.login.SetPassword
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.LoadingDialogRow
import com.mivetec.hub.ui.conpenont.UnderlinePhoneNumber
import com.mivetec.hub.ui.conpenont.UnderlineTextField
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.encryptPhoneNumber
import kotlinx.coroutines.launch

/**
 * First step of the flow: shows the current number, lets the user edit it, takes a verification
 * code, and passes both on through SetPassword.
 */
@Composable
fun PasswordAlert(navController: NavController) {
    // Captured here because UserStore.getUser needs a Context inside the LaunchedEffect block,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // All texts are resolved during composition because stringResource is composable and cannot be
    // called from the onClick lambda that uses some of them.
    val title = stringResource(R.string.change_password)
    val desc = stringResource(R.string.change_password_prompt)
    val phonePrefix = stringResource(R.string.current_phone_prefix)
    val phonePlaceholder = stringResource(R.string.input_phone_placeholder)
    val codePlaceholder = stringResource(R.string.enter_code)
    val phoneEmpty = stringResource(R.string.enter_complete_phone)
    val nextStep = stringResource(R.string.next_step)

    var countdown by remember { mutableStateOf(0L) }
    var phone by remember { mutableStateOf("") }
    // Error text for the phone field; it is set only by the button's empty-phone check.
    var phoneErr by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var codeErr by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    var errMsg by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Null until the LaunchedEffect below has loaded it.
    var user by remember { mutableStateOf<User?>(null) }

    // Keyed on Unit, so it runs once when the screen enters composition, not on recomposition. If
    // no user is stored, or its contact is null, phone falls back to an empty string.
    LaunchedEffect(Unit) {
        user = UserStore.getUser(context)
        phone = user?.contact ?: ""
    }

    ColumnBackgroundDark(navController = navController) {
        CenterAlignedTopAppBar(
            title = {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onBackground,
                )
            },
            navigationIcon = {
                BackButtonLight(
                    navController,
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
                )
            },
            colors =
                TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                ),
        )

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = desc,
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
            )

            // Recomposes whenever phone changes, so the line shows the prefix plus
            // encryptPhoneNumber applied to the field's current text, not only the stored contact.
            Text(
                text = phonePrefix + encryptPhoneNumber(phone),
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
            )

            Spacer(Modifier.height(20.dp))

            UnderlineTextField(
                value = phone,
                onValueChange = { phone = it },
                placeholder = phonePlaceholder,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                codeError = phoneErr,
            )

            // Receives the current phone and codeType 3 as given. The trailing lambda lets the
            // component write its own error string into codeErr, which is then fed back as
            // codeError.
            UnderlinePhoneNumber(
                phone = phone,
                value = code,
                onValueChange = { code = it },
                placeholder = codePlaceholder,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                codeError = codeErr,
                codeType = 3,
            ) { codeErr = it }

            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, top = 40.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Center,
            ) {
                // Checks run in order, phone then code, and only the first failure is reported.
                // return@Button leaves just this lambda. Nothing beyond emptiness is checked here,
                // so any non-empty phone and code move on.
                Button(
                    onClick = {
                        if (phone.isEmpty()) {
                            phoneErr = phoneEmpty
                            return@Button
                        }
                        if (code.isEmpty()) {
                            // The code placeholder text doubles as the empty-code error message.
                            codeErr = codePlaceholder
                            return@Button
                        }
                        SetPassword.setPhone(phone)
                        SetPassword.setVerifyCode(code)
                        navController.navigate("SET_NEW_PASSWORD")
                    },
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(
                        nextStep,
                        fontSize = MaterialTheme.typography.titleMedium.fontSize,
                        color = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * 设置新密码
 */
@Composable
fun SetNewPassword(navController: NavController) {
    // Needed only to pass on to resetPasswordAndRelogin.
    val context = LocalContext.current
    val title = stringResource(R.string.reset_password)
    val desc1 = stringResource(R.string.reset_password_desc1)
    val desc2 = stringResource(R.string.reset_password_desc2)
    val pwdHint = stringResource(R.string.input_password_placeholder)
    val confirmHint = stringResource(R.string.password_confirm_placeholder)
    val pwdErr = stringResource(R.string.password_mismatch)
    val updateOk = stringResource(R.string.modify_success_relogin)
    val netErrMsg = stringResource(R.string.send_exception)
    // Read straight from SetPassword on every recomposition without remember. Both values are
    // whatever PasswordAlert stored before navigating.
    val phone = SetPassword.phone.value
    val code = SetPassword.verifyCode.value
    val opFail = stringResource(R.string.operation_failed)
    val pwdRules = stringResource(R.string.password_rules)

    var countdown by remember { mutableStateOf(0L) }
    var pwd by remember { mutableStateOf("") }
    var confirmPwd by remember { mutableStateOf("") }
    var pwdErrMsg by remember { mutableStateOf("") }
    var confirmErrMsg by remember { mutableStateOf("") }
    // Kept as a MutableState object as well as a delegate so it can be handed to
    // resetPasswordAndRelogin. Writes made there update the same state the error Text reads.
    // loadingState below works the same way for the dialog.
    val totalErrMsgState = remember { mutableStateOf("") }
    var totalErrMsg by totalErrMsgState
    var netErr by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    var retryCnt by remember { mutableStateOf(0) }

    ColumnBackgroundDark(navController = navController) {
        CenterAlignedTopAppBar(
            title = {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onBackground,
                )
            },
            navigationIcon = {
                BackButtonLight(
                    navController,
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
                )
            },
            colors =
                TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                ),
        )

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = desc1,
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
            )

            Text(
                text = desc2,
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
            )

            Spacer(Modifier.height(20.dp))

            // Typing clears this field's error as soon as the text is non-empty, so a stale
            // message does not stay under a corrected field.
            UnderlineTextField(
                value = pwd,
                onValueChange = {
                    pwd = it
                    if (pwd.isNotEmpty()) pwdErrMsg = ""
                },
                placeholder = pwdHint,
                codeError = pwdErrMsg,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )

            UnderlineTextField(
                value = confirmPwd,
                onValueChange = {
                    confirmPwd = it
                    if (confirmPwd.isNotEmpty()) confirmErrMsg = ""
                },
                placeholder = confirmHint,
                codeError = confirmErrMsg,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    pwdRules,
                    color = LocalExtendedColors.current.cardArrowIconColor,
                    fontSize = 14.sp,
                )
            }

            // Shown while loading is true. Dismissing or tapping it only sets loading to false;
            // the launched request itself keeps running.
            LoadingDialogRow(
                onDismissRequest = { loading = false },
                onContentClick = { loading = false },
                isLoading = loading,
            )

            // Holds the mismatch message and anything resetPasswordAndRelogin writes into
            // totalErrMsgState. Nothing on this screen clears it when the fields are edited.
            Text(
                text = totalErrMsg,
                color = MaterialTheme.colorScheme.error,
                fontSize = 16.sp,
            )

            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, top = 40.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Center,
            ) {
                // Order matters: each failing check sets one message and stops. For example,
                // "abc12" fails the length check, "abcdefgh" passes length but fails the pattern
                // (no digit), and "abcd1234" passes both. The confirmation is only looked at after
                // the password itself is accepted.
                Button(
                    onClick = {
                        if (pwd.isEmpty()) {
                            pwdErrMsg = pwdHint
                            return@Button
                        }
                        if (pwd.length < 8) {
                            // The too-short case and the missing letter or digit case share the
                            // same rules text as their error.
                            pwdErrMsg = pwdRules
                            return@Button
                        }
                        if (!pwd.matches("^(?=.*[A-Za-z])(?=.*\\d).+".toRegex())) {
                            pwdErrMsg = pwdRules
                            return@Button
                        }

                        if (confirmPwd.isEmpty()) {
                            // An empty confirmation reuses its placeholder as the error under that
                            // field.
                            confirmErrMsg = confirmHint
                            return@Button
                        }
                        if (confirmPwd != pwd) {
                            // A mismatch goes to the shared error line above the button, not under
                            // the confirmation field.
                            totalErrMsg = pwdErr
                            return@Button
                        }

                        val params =
                            hashMapOf(
                                "contact" to phone,
                                "verification_code" to code,
                                "new_password" to pwd,
                            )
                        val json = Gson().toJson(params)
                        scope.launch {
                            // Each tap launches a new coroutine in the composition-bound scope,
                            // which is cancelled if the screen leaves composition. The JSON body
                            // built above carries the keys contact, verification_code and
                            // new_password. The success, failure and network-error texts,
                            // navController and the two state holders let resetPasswordAndRelogin
                            // report its outcome back to this screen.
                            resetPasswordAndRelogin(
                                context,
                                json,
                                updateOk,
                                navController,
                                opFail,
                                netErrMsg,
                                loadingState,
                                totalErrMsgState,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    shape = RoundedCornerShape(12.dp),
                    content = passwordAlertCompleteButton,
                )
            }
        }
    }
}
