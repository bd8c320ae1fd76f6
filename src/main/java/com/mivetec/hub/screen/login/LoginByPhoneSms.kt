/*
 * Signs a user in with a phone number and an SMS verification code, keeping every form field,
 * error message and dialog flag in remembered Compose state that the widgets read and their
 * callbacks write. The login button checks the phone, then the code, then the privacy agreement,
 * and stops at the first one that is missing. It then launches a coroutine that sends a JSON body
 * to Service.userLoginCommon. On a 200 response the login data is saved and the user goes either
 * to RESET_PASSWORD or back to the screen before login, and any other result fills the shared
 * error text. The agreement flag is shared by the button, LoginTypeOther and LoginPrivacyAgree, so
 * every login path here is gated the same way.
 */
package com.mivetec.hub.screen.login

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.model.LoginResponseData
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.LoadingDialogColumn
import com.mivetec.hub.ui.conpenont.LoadingDialogRow
import com.mivetec.hub.ui.conpenont.UnderlinePhoneNumber
import com.mivetec.hub.ui.conpenont.UnderlineTextField
import com.mivetec.hub.utils.LoginHelper
import kotlinx.coroutines.launch

/**
 * All state below is held by remember, so it survives recomposition but starts over when this
 * destination leaves the composition.
 */
@Composable
fun LoginByPhoneSms(navController: NavController) {
    val context = LocalContext.current
    // These strings are resolved here because stringResource only works during composition, while
    // the click handler and coroutine below run outside it and read these captured values.
    val sendCode = stringResource(R.string.send_code)
    val enterPhone = stringResource(R.string.enter_phone)
    val enterCode = stringResource(R.string.enter_code)
    val loginFailed = stringResource(R.string.login_failed)
    val loginException = stringResource(R.string.login_exception)
    // codeAgree is the privacy agreement checked before login, and codeAgreeError controls whether
    // LoginPrivacyAgree shows its prompt.
    var codeAgree by remember { mutableStateOf(false) }
    var codeAgreeError by remember { mutableStateOf(false) }
    var remainingSeconds by remember { mutableLongStateOf(0L) }
    val coroutine = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // An empty string means there is no error, and these values are passed to the text fields as
    // their codeError.
    var phoneError by remember { mutableStateOf("") }
    var codeError by remember { mutableStateOf("") }
    // The general failure message shown under the register link, cleared at the start of each
    // login attempt.
    var error by remember { mutableStateOf("") }
    var kicked by remember { mutableStateOf(false) }
    var registerDialog by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var selectedIndex by remember { mutableIntStateOf(0) }
    var buttonText by remember { mutableStateOf(sendCode) }

    ColumnBackgroundDark(navController = navController) {
        CenterAlignedTopAppBar(
            title = loginByPhoneSmsTopBarEmpty,
            navigationIcon = { BackButtonLight(navController, tint = MaterialTheme.colorScheme.onBackground.copy(0.8f)) },
            actions = loginByPhoneSmsTopBarActions,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        val logoRes = R.drawable.ic_scaning_logo
        var showLogo by remember { mutableStateOf(false) }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LoginTopContent(navController)
            UnderlineTextField(
                value = phone,
                onValueChange = {
                    phone = it; if (phone.isNotEmpty()) phoneError = ""
                },
                placeholder = stringResource(R.string.enter_phone),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                codeError = phoneError
            )
            // The component gets the current phone and a setCodeError callback, so it can write
            // its own message into the same codeError state that the login button sets.
            UnderlinePhoneNumber(
                phone = phone,
                value = code,
                onValueChange = { code = it; if (code.isNotEmpty()) codeError = "" },
                placeholder = stringResource(R.string.enter_code),
                codeError = codeError,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                codeType = 2,
                setCodeError = {
                    codeError = it
                }
            )
            // 无账号去注册
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 3.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    stringResource(R.string.no_account),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize
                )
                Text(
                    stringResource(R.string.go_register),
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .clickable { navController.navigate("REGISTER") },
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize
                )
            }
            // 错误显示
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // When error is empty the text is blank but the row stays in the layout.
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // 登录按钮
                Button(
                    onClick = {
                        if (phone.isEmpty()) {
                            // The checks run one at a time: if both phone and code are empty, only
                            // phoneError is set on this press, and codeError appears on the next
                            // one.
                            phoneError = enterPhone
                            return@Button
                        }
                        if (code.isEmpty()) {
                            codeError = enterCode
                            return@Button
                        }
                        if (!codeAgree) {
                            // Login does nothing until the agreement is checked, and only the
                            // prompt is shown.
                            codeAgreeError = true
                            return@Button
                        }
                        loading = true; error = ""
                        coroutine.launch {
                            try {
                                // Gson turns this map into a JSON object with the three keys.
                                // Phone and code are sent exactly as typed, without trimming.
                                val body = mapOf(
                                    "contact" to phone,
                                    "login_type" to 2,
                                    "verification_code" to code
                                )
                                val payloadJson = Gson().toJson(body)
                                val resp =
                                    Service.userLoginCommon(context, payloadJson)
                                // Loading is cleared before the response code is checked, so the
                                // dialog closes on success and on failure, and the catch block
                                // clears it too.
                                loading = false
                                if (resp.code == 200) {
                                    // Login data is saved before the new-user check, so it is
                                    // stored even when the step below sends the user on to set a
                                    // password.
                                    UserStore.saveLoginData(context, resp.data)
                                    // resp.data is turned back into JSON and parsed as
                                    // LoginResponseData. If parsing fails, userData becomes null
                                    // and the user is treated as existing.
                                    val dataJson = Gson().toJson(resp.data)
                                    val userData = try {
                                        Gson().fromJson(dataJson, LoginResponseData::class.java)
                                    } catch (_: Exception) {
                                        null
                                    }
                                    // Only an is_new_user value of exactly true leads to the
                                    // password step, while false or null go back. A missing
                                    // contact is stored as an empty phone.
                                    if (userData?.is_new_user == true) {
                                        val phoneVal = userData.user?.contact ?: ""
                                        SetPassword.setPhone(phoneVal)
                                        SetPassword.setPasswordType(2)
                                        navController.navigate("RESET_PASSWORD")
                                    } else {
                                        // An existing user leaves the login flow through
                                        // LoginHelper rather than by navigating forward.
                                        LoginHelper.popBackToBeforeLogin(navController)
                                    }
                                } else {
                                    // ifEmpty only replaces an empty msg with loginFailed, so a
                                    // message made only of spaces is shown as it is.
                                    error = resp.msg.ifEmpty { loginFailed }
                                }
                            } catch (e: Exception) {
                                // Any exception thrown inside the try, including ones from saving
                                // or navigating, ends up here. A null localizedMessage falls back
                                // to loginException.
                                loading = false; error =
                                    e.localizedMessage ?: loginException
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .padding(8.dp),
                    shape = RoundedCornerShape(12.dp),
                    content = loginByPhoneSmsButtonText
                )
            }

            // 切换到密码登录
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    stringResource(R.string.password_login),
                    modifier = Modifier.clickable {
                        // This skips navigating when LOGIN_ACCOUNT is already the current route.
                        val currentRoute = navController.currentBackStackEntry?.destination?.route
                        if (currentRoute != "LOGIN_ACCOUNT") {
                            // It pops up to the current entry's id, or to the graph's start
                            // destination if there is no entry. With inclusive set, this SMS
                            // screen is removed, so Back from password login does not return here.
                            val popUp = navController.currentBackStackEntry?.destination?.id
                                ?: navController.graph.startDestinationId
                            navController.navigate("LOGIN_ACCOUNT") {
                                popUpTo(popUp) { inclusive = true }
                                launchSingleTop = true
                            }
                        }
                    },
                    color = MaterialTheme.colorScheme.onBackground
                )
            }
            Spacer(Modifier.height(4.dp))
            // LoginTypeOther gets the "SMS" label, the current agreement, and a callback that
            // shows the privacy prompt when its own login is tried without agreeing.
            LoginTypeOther(navController, "SMS", codeAgree, onPrivacyNotAgreed = { codeAgreeError = true })
            // Any change to the agreement also hides the prompt, and setPrivacyShow lets the
            // component set the prompt directly.
            LoginPrivacyAgree(
                privacyAgree = codeAgree,
                privacyShow = codeAgreeError,
                agreeChange = { codeAgree = it; codeAgreeError = false },
                setPrivacyShow = { codeAgreeError = it },
                navController = navController
            )
        }

        // 加载确认
        LoadingDialogRow(
            onContentClick = { loading = false },
            onDismissRequest = { loading = false },
            isLoading = loading,
            content = stringResource(R.string.logging)
        )
        // 手机号未注册提示
        if (registerDialog) {
            // This dialog is shown only while registerDialog is true. Confirming closes it and
            // opens SET_PASSWORD, and cancelling just closes it.
            LoadingDialogColumn(
                onSuccess = {
                    registerDialog = false
                    navController.navigate("SET_PASSWORD")
                },
                onCancel = { registerDialog = false },
                title = stringResource(R.string.register_hint),
                content = stringResource(R.string.register_mobile_not_registered)
            )
        }
    }
}
