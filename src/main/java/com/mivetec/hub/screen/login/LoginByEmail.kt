/*
 * Two Compose screens for signing in with an email address: one takes a password, the other a
 * verification code. Each keeps its form in remembered state and shows a hint under a field when
 * it is empty. The login button checks the email, then the second field, then privacy agreement,
 * and stops at the first one that fails. Once all pass, it builds a JSON body with Gson and
 * launches a coroutine that hands the body, the NavController, two failure strings and the error
 * state to a result function. Text links move by route name between the two screens, registration
 * and password recovery. The privacy prompt flag can be raised either by the button or by the
 * LoginTypeOther row.
 */
package com.mivetec.hub.screen.login

import android.content.Context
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.UnderlineEmailCode
import com.mivetec.hub.ui.conpenont.UnderlineTextField
import kotlinx.coroutines.launch

/**
 * Password login screen. Every field, hint and flag is remembered state, so values survive
 * recomposition but start over when the screen leaves composition.
 */
@Composable
fun LoginByEmail(navController: NavController){
    val context = LocalContext.current
    // Strings used inside click and change lambdas are resolved here, during composition, because
    // stringResource is composable and cannot be called from onClick; the lambdas capture these
    // values.
    val enterEmailPlaceholder = stringResource(R.string.enter_email_placeholder)
    val enterPassword = stringResource(R.string.enter_password)
    val enterCode = stringResource(R.string.enter_code)
    // These two texts are not shown on this screen; they are passed to loginEmailResult together
    // with errorState.
    val loginFailed = stringResource(R.string.login_failed)
    val sendException = stringResource(R.string.send_exception)
    val noAccount = stringResource(R.string.no_account)
    val goRegister = stringResource(R.string.go_register)
    val loginButton = stringResource(R.string.login_button)
    val emailPasswordLogin = stringResource(R.string.email_password_login)

    // email and password are the only user input put into the request; each keystroke replaces the
    // whole value.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var password1Visible by remember { mutableStateOf(false) }
    var password2Visible by remember { mutableStateOf(false) }
    // Hints start empty, so no field shows one before the user acts. The field callbacks set a
    // hint to the placeholder text when the field is cleared and reset it to "" once it has text;
    // the button sets it when the field is submitted empty.
    var emailHint by remember { mutableStateOf("") }
    // The state object itself is kept, not only a delegate, so it can be handed to
    // loginEmailResult and set from inside the coroutine. The error delegate below reads the same
    // state, so any text written there appears in the red Text above the button.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // agreed holds the privacy consent, and privacy tells LoginPrivacyAgree whether to show its
    // prompt. Both start false, so a first attempt that is otherwise complete only raises the
    // prompt.
    var agreed by remember { mutableStateOf(false) }
    var privacy by remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when this composable leaves composition,
    // including a login call still running at that point.
    val scope = rememberCoroutineScope()
    var passwordHint by remember { mutableStateOf("") }

    ColumnBackgroundDark(navController = navController) {

        // A transparent container lets whatever the enclosing background draws show through behind
        // the app bar.
        val topAppBarColors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent
        )
        CenterAlignedTopAppBar(
            title = loginByEmailTopBarEmpty,
            navigationIcon = {
                BackButtonLight(navController, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f))
            },
            actions = loginByEmailTopBarActions,
            colors = topAppBarColors
        )
        // 登录表单
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            LoginTopContent(navController)
            // 邮箱输入
            UnderlineTextField(
                value = email,
                onValueChange = {
                    email = it
                    emailHint = if (email.isNotEmpty()) "" else enterEmailPlaceholder
                },
                placeholder = stringResource(R.string.enter_email_placeholder),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                codeError = emailHint,
            )
            // 密码输入
            UnderlineTextField(
                value = password,
                onValueChange = {
                    password = it
                    passwordHint = if (password.isNotEmpty()) "" else enterPassword
                },
                placeholder = stringResource(R.string.enter_password),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                codeError = passwordHint,
            )

            // The forgot-password link and the register prompt share one fixed 40dp row;
            // SpaceBetween pushes them to opposite edges.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = 10.dp,
                    )
                    .height(40.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ){
                // Route strings must match destinations known to this NavController; navigate
                // throws IllegalArgumentException for a route it cannot find.
                Text(
                    text = stringResource(R.string.forgot_password),
                    modifier = Modifier
                        .clickable { navController.navigate("FORGET_PASSWORD_EMAIL") },
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize
                )

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ){
                    Text(
                        text = stringResource(R.string.no_account),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = MaterialTheme.typography.labelMedium.fontSize
                    )
                    Text(
                        text = stringResource(R.string.go_register),
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .clickable { navController.navigate("REGISTER_EMAIL") },
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 16.sp
                    )
                }
            }

            // Nothing on this screen clears error, so a message stays until something writes
            // errorState again.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = 2.dp,
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ){
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 16.sp
                )
            }
            // 登录按钮
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = 0.dp,
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ){
                // The when returns from the onClick lambda at the first failing check, so one tap
                // flags one problem. Example: with email and password both empty, only emailHint
                // is set; the password hint appears on a later tap once an email is typed.
                // Agreement is checked last, so the privacy prompt is raised only when both fields
                // are filled.
                Button(
                    onClick = {

                        when {
                            email.isEmpty() -> {
                                emailHint = enterEmailPlaceholder
                                return@Button
                            }
                            password.isEmpty()-> {
                                passwordHint = enterPassword
                                return@Button
                            }
                            !agreed -> {
                                privacy = true
                                return@Button
                            }
                        }
                        val postParams = HashMap<String, Any>()
                        postParams["contact"] = email
                        postParams["login_type"] = 1
                        postParams["password"] = password
                        val jsonBody = Gson().toJson(postParams)
                        scope.launch {
                            loginEmailResult(
                                context,
                                jsonBody.toString(),
                                navController,
                                loginFailed,
                                sendException,
                                errorState
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(1f).padding(8.dp),
                    shape = RoundedCornerShape(12.dp),
                    content = loginByEmailButtonText
                )
            }

            // Each tap on this link pushes a new back-stack entry, so switching back and forth
            // between the two login screens keeps adding entries.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 0.dp,
                        vertical = 12.dp
                    )
                    .height(20.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ){
                Text(
                    text = stringResource(R.string.sms_login),
                    modifier = Modifier
                        .clickable { navController.navigate("LOGIN_EMAIL_CODE") },
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.titleMedium.fontSize
                )
            }

            // LoginTypeOther gets the current consent and a callback that raises the same privacy
            // flag the button uses, so both paths lead to the same prompt.
            LoginTypeOther(
                navController,
                privacyAgree = agreed,
                onPrivacyNotAgreed = {privacy=true}
            )

            // agreeChange stores the choice and hides the prompt in one step, so answering the
            // prompt also closes it. setPrivacyShow lets LoginPrivacyAgree open or close the
            // prompt itself.
            LoginPrivacyAgree(
                privacyAgree = agreed,
                privacyShow = privacy,
                agreeChange = {agreed=it; privacy=false},
                setPrivacyShow = { privacy=it },
                navController = navController
            )
        }
    }
}

/**
 * Code login screen. It has the same layout and validation order as LoginByEmail, but the second
 * field is a verification code. The request carries login_type 2 and verification_code instead of
 * password.
 */
@Composable
fun LoginByEmailCode(navController: NavController){
    val context = LocalContext.current
    val enterEmailPlaceholder = stringResource(R.string.enter_email_placeholder)
    val enterCode = stringResource(R.string.enter_code)
    val noAccount = stringResource(R.string.no_account)
    val goRegister = stringResource(R.string.go_register)
    val loginButton = stringResource(R.string.login_button)
    val emailPasswordLogin = stringResource(R.string.email_password_login)
    val loginFailed = stringResource(R.string.login_failed)
    val sendException = stringResource(R.string.send_exception)


    // code is held as a String, so the number keyboard below only changes what the user is offered
    // to type; the value stays text.
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var emailHint by remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    var agreed by remember { mutableStateOf(false) }
    var privacy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // codeHint is written from two places: the field callback clears it once the code is
    // non-empty, and UnderlineEmailCode can set it through setCodeError. Unlike the email field,
    // clearing the code does not bring the hint back; it returns only on a submit with no code or
    // when UnderlineEmailCode sets it.
    var codeHint by remember { mutableStateOf("") }

    ColumnBackgroundDark(navController = navController) {

        val topAppBarColors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent
        )
        CenterAlignedTopAppBar(
            title = loginByEmailSecondTopBarEmpty,
            navigationIcon = {
                BackButtonLight(navController, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f))
            },
            actions = loginByEmailSecondTopBarActions,
            colors = topAppBarColors
        )

        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LoginTopContent(navController)
            // 邮箱输入
            UnderlineTextField(
                value = email,
                onValueChange = {
                    email = it
                    emailHint = if (email.isNotEmpty()) "" else enterEmailPlaceholder
                },
                placeholder = enterEmailPlaceholder,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                codeError = emailHint,
            )

            // UnderlineEmailCode receives the current email on every recomposition, so it always
            // sees the latest typed address. The codeType value 2 is passed through as it stands.
            UnderlineEmailCode(
                email,
                code,
                onValueChange = {
                    code = it
                    if (code.isNotEmpty()) {
                        codeHint = ""
                    }
                },
                placeholder = enterCode,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                codeError = codeHint,
                codeType = 2,
                setCodeError = {
                    codeHint = it
                }
            )

            // 注册入口
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = 10.dp,
                    )
                    .height(40.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = noAccount,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize,
                )
                Text(
                    text = goRegister,
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .clickable { navController.navigate("REGISTER_EMAIL") },
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize,
                )
            }

            // As on the password screen, this Text only shows errorState; nothing here clears it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = 2.dp,
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ){
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize
                )
            }
            // 登录按钮
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = 0.dp,
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ){
                // The checks run in the same order as on the password screen. Example: with an
                // email typed, an empty code and no consent, the first tap sets only codeHint;
                // consent is checked only after a code is entered.
                Button(
                    onClick = {
                        when {
                            email.isEmpty() -> {
                                emailHint = enterEmailPlaceholder
                                return@Button
                            }

                            code.isEmpty() -> {
                                codeHint = enterCode
                                return@Button
                            }

                            !agreed -> {
                                privacy = true
                                return@Button
                            }
                        }
                        val postParams = HashMap<String, Any>()
                        postParams["contact"] = email
                        postParams["login_type"] = 2
                        postParams["verification_code"] = code
                        val jsonBody = Gson().toJson(postParams)
                        scope.launch {
                            // Because code is a String, Gson writes it as a JSON string, e.g.
                            // "verification_code":"123456", while login_type 2 is written as a
                            // number. Key order again follows the HashMap, not the order of the
                            // put calls.
                            loginEmailCodeResult(
                                context,
                                jsonBody.toString(),
                                navController,
                                loginFailed,
                                sendException,
                                errorState
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth(1f)
                        .padding(8.dp),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(
                        text = loginButton,
                        color = Color.White,
                        fontSize = MaterialTheme.typography.titleMedium.fontSize
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 0.dp,
                        vertical = 12.dp
                    )
                    .height(20.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ){
                // This link leads back to the password screen by pushing a new entry onto the back
                // stack rather than popping this one.
                Text(
                    text = emailPasswordLogin,
                    modifier = Modifier
                        .clickable { navController.navigate("LOGIN_EMAIL") },
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.titleMedium.fontSize
                )
            }

            LoginTypeOther(
                navController,
                privacyAgree = agreed,
                onPrivacyNotAgreed = {privacy=true}
            )

            // The consent wiring is the same as on the password screen: agreeing stores the choice
            // and closes the prompt, and both the button and LoginTypeOther raise the same flag.
            LoginPrivacyAgree(
                privacyAgree = agreed,
                privacyShow = privacy,
                agreeChange = {agreed=it; privacy=false},
                setPrivacyShow = { privacy=it },
                navController = navController
            )
        }
    }
}
