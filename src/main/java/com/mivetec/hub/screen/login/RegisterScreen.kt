/*
 * Builds two Compose sign-up forms, one keyed by phone number and one by email, plus a helper that
 * turns a yyyy-MM-dd birthday string into epoch milliseconds. Each form keeps its fields, error
 * texts, consent flag and loading flag in remembered MutableState holders. Typing into a field
 * writes its value and clears that field's error. Pressing the register button runs a fixed chain
 * of checks that stops at the first failure. When every check passes, the loading flag is set and
 * a coroutine hands the state holders themselves to registerByPhoneSuccess or
 * registerByEmailSuccess. A link under each button removes existing login entries from the back
 * stack and opens the matching login route in place of the register route.
 */
package com.mivetec.hub.screen.login

import androidx.annotation.RequiresApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.LoadingDialogRow
import com.mivetec.hub.ui.conpenont.UnderlineEmailCode
import com.mivetec.hub.ui.conpenont.UnderlinePhoneNumber
import com.mivetec.hub.ui.conpenont.UnderlineTextField
import com.mivetec.hub.ui.theme.LocalExtendedColors
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 将 yyyy-MM-dd 格式的生日字符串解析为当天零点（系统时区）的毫秒时间戳，为空或解析失败时返回 null
 */
@RequiresApi(android.os.Build.VERSION_CODES.O)
internal fun registerBirthdayMillisFromPrefs(raw: String?): Long? {
    // Null, empty and whitespace-only input returns null before any parsing is tried.
    if (raw.isNullOrBlank()) return null
    // runCatching turns any parse failure into null. The pattern needs a four-digit year and a
    // two-digit month and day, so "2000-01-05" parses while "2000-1-5" yields null. The result is
    // midnight in the device's current time zone, so the same string gives different milliseconds
    // on devices set to different zones. For example, midnight at UTC+8 is 8 hours earlier than
    // midnight at UTC.
    return runCatching {
        // 兼容 yyyy-MM-dd
        LocalDate.parse(raw, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    }.getOrNull()
}

/**
 * 注册云账号 界面（未登录态）
 *
 * - 密码校验：至少一个数字和字母，且不少于 8 位
 * - 底部提供直接登录入口，点击跳转账号登录页
 */
@Composable
fun RegisterScreen(navController: NavController) {
    // The context is captured during composition because the click handler and the launched
    // coroutine run outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Strings are resolved here because stringResource is a composable call and cannot be made
    // inside onClick or the coroutine; the handlers use these plain values instead.
    val enterPhoneText = stringResource(R.string.enter_phone)
    val enterCodeText = stringResource(R.string.enter_code)
    val enterPasswordText = stringResource(R.string.enter_password)
    val confirmPlaceholderText = stringResource(R.string.password_confirm_placeholder)
    val passwordRulesText = stringResource(R.string.password_rules)
    val registerText = stringResource(R.string.register)
    val noAccountText = stringResource(R.string.no_account)
    val registerSuccessText = stringResource(R.string.register_success)
    val loginText = stringResource(R.string.login_button)
    val sendCodeText = stringResource(R.string.send_code)
    val resendText = stringResource(R.string.resend)
    // UI 状态
    val agreed = remember { mutableStateOf(false) }
    // Set only by the register button when consent is missing, and cleared again through the
    // LoginPrivacyAgree callbacks; it drives the warning shown by that component.
    val privacyWarning = remember { mutableStateOf(false) }
    val birthdayMillis = remember { mutableStateOf(0L) }
    val password = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val phoneError = remember { mutableStateOf("") }
    val codeError = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf("") }
    val generalError = remember { mutableStateOf("") }
    val showBirthdayPicker = remember { mutableStateOf(false) }
    // Drives the loading overlay. The button sets it just before launching registration, and
    // dismissing or tapping the overlay sets it back to false.
    val isRegistering = remember { mutableStateOf(false) }

    // Holds the seconds left before a code can be resent; any value above zero starts the
    // countdown effect below.
    val resendSeconds = remember { mutableStateOf(0) }
    // Seeded once with the send-code text, because remember keeps that first value; the countdown
    // replaces it with the resend text when it reaches zero.
    val sendButtonText = remember { mutableStateOf(sendCodeText) }

    // 二次确认密码与其错误信息
    val confirmPassword = remember { mutableStateOf("") }
    // Written only by the last two button checks, for an empty confirmation and then a mismatch;
    // it is cleared as soon as the confirmation field becomes non-empty.
    val confirmError = remember { mutableStateOf("") }

    // 重发倒计时
    LaunchedEffect(resendSeconds.value) {
        // The effect is keyed on the current second count, so each decrement changes the key and
        // Compose restarts the effect after recomposition. The new run resumes from the smaller
        // value. Starting from 3, the count goes 2, 1, 0 about one second apart, and a run that
        // sees 0 does nothing.
        if (resendSeconds.value > 0) {
            while (resendSeconds.value > 0) {
                delay(1000)
                // The cancellation of the old run lands at its next delay, so each value is
                // decremented only once.
                resendSeconds.value -= 1
                if (resendSeconds.value <= 0) {
                    // This runs only on the step that reaches zero, switching the label from the
                    // send-code text to the resend text.
                    sendButtonText.value = resendText
                }
            }
        }
    }

    // The scope is bound to this composable, so a registration coroutine still running when the
    // screen leaves composition is cancelled with it.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    ColumnBackgroundDark(navController = navController) {
        // 顶部返回栏
        CenterAlignedTopAppBar(
            title = registerScreenTitle,
            navigationIcon = {
                BackButtonLight(navController, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f))
            },
            actions = registerScreenTopBarActions,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 手机号输入
            UnderlineTextField(
                value = phone.value,
                onValueChange = {
                    phone.value = it
                    if (phone.value.isNotEmpty()) phoneError.value = ""
                },
                placeholder = stringResource(R.string.enter_phone),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                codeError = phoneError.value
            )

            // 验证码输入
            UnderlinePhoneNumber(
                phone = phone.value,
                value = code.value,
                onValueChange = {
                    code.value = it
                    if (code.value.isNotEmpty()) codeError.value = ""
                },
                placeholder = stringResource(R.string.enter_code),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                codeError = codeError.value,
                setCodeError = { codeError.value = it }
            )

            // 密码输入
            UnderlineTextField(
                value = password.value,
                onValueChange = {
                    password.value = it
                    if (password.value.isNotEmpty()) passwordError.value = ""
                },
                placeholder = stringResource(R.string.enter_password),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                codeError = passwordError.value
            )

            // 二次确认密码输入
            UnderlineTextField(
                value = confirmPassword.value,
                onValueChange = {
                    confirmPassword.value = it
                    if (confirmPassword.value.isNotEmpty()) confirmError.value = ""
                },
                placeholder = stringResource(R.string.password_confirm_placeholder),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                codeError = confirmError.value
            )

            // 密码规则提示
            Row {
                Text(
                    text = passwordRulesText,
                    color = LocalExtendedColors.current.cardArrowIconColor,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize,
                )
            }

            // 通用错误提示
            Row {
                // An empty string leaves this line blank. registerByPhoneSuccess receives
                // generalError as resError, which gives it a way to place a message here.
                Text(
                    text = generalError.value,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize,
                )
            }

            // 注册按钮
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 40.dp, end = 20.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                // The checks run top to bottom, and only the first one that fails sets its error
                // and returns. Errors set by earlier presses stay visible until the user types
                // into that field.
                Button(
                    onClick = {
                        // 校验输入后发起注册
                        when {
                            // The phone order is phone, code, consent, then the password checks.
                            // Because consent comes before the password, a user who has not agreed
                            // sees the privacy warning even when the password is empty.
                            phone.value.isEmpty() -> {
                                phoneError.value = enterPhoneText
                                return@Button
                            }
                            code.value.isEmpty() -> {
                                codeError.value = enterCodeText
                                return@Button
                            }
                            !agreed.value -> {
                                privacyWarning.value = true
                                return@Button
                            }
                            password.value.isEmpty() -> {
                                passwordError.value = enterPasswordText
                                return@Button
                            }
                            // Length is counted in UTF-16 chars, so "abc1234" (7) stops here and
                            // "abc12345" (8) goes on to the letter-and-digit test.
                            password.value.length < 8 -> {
                                passwordError.value = passwordRulesText
                                return@Button
                            }
                            // Two lookaheads require at least one ASCII letter and at least one
                            // digit anywhere in the string, and matches applies to the whole
                            // string. So "abcdefgh" and "12345678" fail while "pass1234" passes.
                            // Symbols are allowed but do not count as the letter.
                            !password.value.matches(Regex("^(?=.*[A-Za-z])(?=.*\\d).+")) -> {
                                passwordError.value = passwordRulesText
                                return@Button
                            }
                            confirmPassword.value.isEmpty() -> {
                                confirmError.value = confirmPlaceholderText
                                return@Button
                            }
                            // The comparison is exact and case-sensitive, so "Pass1234" against
                            // "pass1234" stops here.
                            confirmPassword.value != password.value -> {
                                // 密码不一致，沿用“需满足密码规则”错误文案
                                confirmError.value = passwordRulesText
                                return@Button
                            }
                        }
                        isRegistering.value = true
                        scope.launch {
                            // This is reached only after all checks pass and the loading flag is
                            // set. The MutableState holders are passed rather than their values,
                            // so the callee reads the latest inputs and can update loggingIn and
                            // resError from inside the coroutine.
                            registerByPhoneSuccess(
                                context = context,
                                registerSuccess = registerSuccessText,
                                navController = navController,
                                phone = phone,
                                code = code,
                                password = password,
                                loggingIn = isRegistering,
                                resError = generalError
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(
                        text = registerText,
                        color = Color.White,
                        fontSize = MaterialTheme.typography.titleMedium.fontSize
                    )
                }
            }

            // 底部提示文字与跳转登录
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 60.dp)
                    .height(20.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    text = stringResource(R.string.account_exist_direct),
                    color = MaterialTheme.colorScheme.onBackground
                )
                // Tapping this label leaves the form for the account login route.
                Text(
                    text = stringResource(R.string.login_button),
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .clickable {
                            // 跳转账号登录页，并清理可能存在的登录页栈
                            val loginRoute = "LOGIN_ACCOUNT"
                            // Each pop removes the named entry and everything above it when that
                            // entry is on the back stack. runCatching keeps an exception from
                            // either pop from stopping the navigate call below. Clearing both
                            // login routes first means the user does not land on a login screen
                            // left over from an earlier visit.
                            runCatching { navController.popBackStack(loginRoute, inclusive = true, saveState = false) }
                            runCatching { navController.popBackStack("LOGIN_PHONE_SMS", inclusive = true, saveState = false) }
                            // popUpTo with inclusive drops the REGISTER entry, so Back from login
                            // does not return to this form. launchSingleTop stops a second copy of
                            // the login route from being pushed when it is already on top.
                            navController.navigate(loginRoute) {
                                popUpTo("REGISTER") { inclusive = true }
                                launchSingleTop = true
                            }
                        },
                    color = MaterialTheme.colorScheme.primary
                )
            }

            // 隐私协议
            LoginPrivacyAgree(
                privacyAgree = agreed.value,
                privacyShow = privacyWarning.value,
                agreeChange = { agreed.value = it; privacyWarning.value = false },
                setPrivacyShow = { privacyWarning.value = it },
                navController = navController
            )
        }

        // 注册中遮罩
        LoadingDialogRow(
            isLoading = isRegistering.value,
            content = stringResource(R.string.registering),
            onDismissRequest = { isRegistering.value = false },
            onContentClick = { isRegistering.value = false }
        )
    }
}

/**
 * 注册（邮箱版）
 *
 * 说明：
 * - 流程：邮箱 + 验证码 + 密码 + 二次确认 + 隐私协议 + 注册
 * - 页面底部包含直接登录入口，跳转到邮箱登录页
 * - 验证码输入使用 UnderlineEmailCode，直接传入邮箱地址
 */
@RequiresApi(android.os.Build.VERSION_CODES.O)
@Composable
fun RegisterByEmail(navController: NavController) {
    // Context and strings are read here, in composition, so the click handler and the coroutine
    // can use them as plain values.
    val context = LocalContext.current
    val sendCodeText = stringResource(R.string.send_code)
    val resendText = stringResource(R.string.resend)
    val registerAccountText = stringResource(R.string.register_account)
    val enterEmailText = stringResource(R.string.enter_email_placeholder)
    val enterCodeText = stringResource(R.string.enter_code)
    val enterPasswordText = stringResource(R.string.enter_password)
    val confirmPlaceholderText = stringResource(R.string.password_confirm_placeholder)
    val passwordRulesText = stringResource(R.string.password_rules)
    val passwordMismatchText = stringResource(R.string.password_mismatch)
    val registerSuccessText = stringResource(R.string.register_success)
    val registerText = stringResource(R.string.register)
    val loginText = stringResource(R.string.login_button)
    val accountExistText = stringResource(R.string.account_exist_direct)
    val registeringText = stringResource(R.string.registering)
    // UI 状态（邮箱版）
    val agreed = remember { mutableStateOf(false) }
    val privacyWarning = remember { mutableStateOf(false) }
    val birthdayMillis = remember { mutableStateOf(0L) }
    val password = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val emailError = remember { mutableStateOf("") }
    val codeError = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf("") }
    val generalError = remember { mutableStateOf("") }
    val showBirthdayPicker = remember { mutableStateOf(false) }
    val isRegistering = remember { mutableStateOf(false) }

    // This works as in the phone form: any value above zero starts the countdown below, and zero
    // means no countdown is running.
    val resendSeconds = remember { mutableStateOf(0) }
    val sendButtonText = remember { mutableStateOf(sendCodeText) }

    // 二次确认密码与其错误信息
    val confirmPassword = remember { mutableStateOf("") }
    val confirmError = remember { mutableStateOf("") }

    // 重发倒计时（与手机版一致）
    LaunchedEffect(resendSeconds.value) {
        // This is the same restart-on-key countdown as in the phone form. Each second the key
        // changes and the effect restarts with the lower count, and the label flips to the resend
        // text at zero.
        if (resendSeconds.value > 0) {
            while (resendSeconds.value > 0) {
                delay(1000)
                resendSeconds.value -= 1
                if (resendSeconds.value <= 0) {
                    sendButtonText.value = resendText
                }
            }
        }
    }

    // The scope ties the registration coroutine to this screen's composition, so leaving the
    // screen cancels it.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    ColumnBackgroundDark(navController = navController) {
        // 顶部返回栏 + 标题
        CenterAlignedTopAppBar(
            title = { Text(text = registerAccountText, color = MaterialTheme.colorScheme.onBackground) },
            navigationIcon = {
                BackButtonLight(navController, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f))
            },
            actions = registerScreenSecondTopBarActions,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 邮箱输入
            UnderlineTextField(
                value = email.value,
                onValueChange = {
                    email.value = it
                    if (email.value.isNotEmpty()) emailError.value = ""
                },
                placeholder = enterEmailText,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                codeError = emailError.value
            )

            // 验证码输入（传入邮箱参数）
            UnderlineEmailCode(
                phone = email.value,
                value = code.value,
                onValueChange = {
                    code.value = it
                    if (code.value.isNotEmpty()) codeError.value = ""
                },
                placeholder = enterCodeText,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                codeError = codeError.value,
                setCodeError = { codeError.value = it }
            )

            // 密码输入（下划线样式）
            UnderlineTextField(
                value = password.value,
                onValueChange = {
                    password.value = it
                    if (password.value.isNotEmpty()) passwordError.value = ""
                },
                placeholder = enterPasswordText,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                codeError = passwordError.value
            )

            // 二次确认密码输入（下划线样式）
            UnderlineTextField(
                value = confirmPassword.value,
                onValueChange = {
                    confirmPassword.value = it
                    if (confirmPassword.value.isNotEmpty()) confirmError.value = ""
                },
                placeholder = confirmPlaceholderText,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                codeError = confirmError.value
            )

            // 提示文案（密码规则）
            Row {
                Text(
                    text = passwordRulesText,
                    color = LocalExtendedColors.current.cardArrowIconColor,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize,
                )
            }

            // 密码规则与通用错误
            Row {
                Text(
                    text = passwordRulesText,
                    color = LocalExtendedColors.current.cardArrowIconColor,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize,
                )
                // Starts empty. registerByEmailSuccess gets generalError as resError, and any text
                // written there appears here beside the rules text.
                Text(
                    text = generalError.value,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize,
                )
            }

            // 注册按钮（调用邮箱注册实现并显示加载遮罩）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 40.dp, end = 20.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                Button(
                    onClick = {
                        // 校验：邮箱、隐私协议、验证码、密码规则、二次确认密码
                        when {
                            // The email order differs from the phone form: email, then consent,
                            // then code, so a missing agreement is reported before a missing code.
                            // Only emptiness is checked here; the address format is not tested.
                            email.value.isEmpty() -> {
                                emailError.value = enterEmailText
                                return@Button
                            }
                            !agreed.value -> {
                                privacyWarning.value = true
                                return@Button
                            }
                            code.value.isEmpty() -> {
                                codeError.value = enterCodeText
                                return@Button
                            }
                            password.value.isEmpty() -> {
                                passwordError.value = enterPasswordText
                                return@Button
                            }
                            password.value.length < 8 -> {
                                passwordError.value = passwordRulesText
                                return@Button
                            }
                            // This applies the same rule as the phone form. The previous branch
                            // already required at least 8 chars, and this one requires an ASCII
                            // letter and a digit, so "mail2024" passes and "mailmail" fails.
                            !password.value.matches(Regex("^(?=.*[A-Za-z])(?=.*\\d).+")) -> {
                                passwordError.value = passwordRulesText
                                return@Button
                            }
                            confirmPassword.value.isEmpty() -> {
                                confirmError.value = confirmPlaceholderText
                                return@Button
                            }
                            // Unlike the phone form, a mismatch shows the dedicated mismatch text
                            // under the confirmation field.
                            confirmPassword.value != password.value -> {
                                confirmError.value = passwordMismatchText
                                return@Button
                            }
                        }
                        isRegistering.value = true
                        scope.launch {
                            // This runs after all checks pass. The holders are passed rather than
                            // their values, so the callee sees the current inputs and can update
                            // the loading flag and the error line.
                            registerByEmailSuccess(
                                context = context,
                                registerSuccessText = registerSuccessText,
                                navController = navController,
                                email = email,
                                code = code,
                                password = password,
                                loggingIn = isRegistering,
                                resError = generalError
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(
                        text = registerText,
                        color = Color.White,
                        fontSize = MaterialTheme.typography.labelMedium.fontSize
                    )
                }
            }

            // 底部提示文字与跳转按钮：跳转到“账号、邮箱”登录页（LOGIN_EMAIL）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 60.dp)
                    .height(20.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    text = accountExistText,
                    color = MaterialTheme.colorScheme.onBackground
                )
                // Tapping this label leaves the form for the email login route.
                Text(
                    text = loginText,
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .clickable {
                            // 跳转至邮箱登录页，并尝试清理当前与可能同名的登录栈
                            val loginRoute = "LOGIN_EMAIL"
                            // This pops LOGIN_EMAIL and then LOGIN_EMAIL_CODE, each together with
                            // anything above it, only if present. Each pop is guarded by
                            // runCatching so a failure cannot block the navigation.
                            runCatching { navController.popBackStack(loginRoute, inclusive = true, saveState = false) }
                            runCatching { navController.popBackStack("LOGIN_EMAIL_CODE", inclusive = true, saveState = false) }
                            // popUpTo removes REGISTER_EMAIL inclusively, so Back does not reopen
                            // this form. launchSingleTop avoids stacking a second LOGIN_EMAIL
                            // entry on top of an existing one.
                            navController.navigate(loginRoute) {
                                popUpTo("REGISTER_EMAIL") { inclusive = true }
                                launchSingleTop = true
                            }
                        },
                    color = MaterialTheme.colorScheme.primary
                )
            }

            // 隐私协议
            LoginPrivacyAgree(
                privacyAgree = agreed.value,
                privacyShow = privacyWarning.value,
                agreeChange = { agreed.value = it; privacyWarning.value = false },
                setPrivacyShow = { privacyWarning.value = it },
                navController = navController
            )
        }

        // 注册中遮罩
        LoadingDialogRow(
            isLoading = isRegistering.value,
            content = registeringText,
            onDismissRequest = { isRegistering.value = false },
            onContentClick = { isRegistering.value = false }
        )
    }
}
