/*
 * Two Compose screens let a user start a password reset, one by phone number and one by email
 * address. Each keeps its field values and error texts in remembered state and passes them to
 * shared underline input components. Each also renders a next-step button. On click the button
 * checks that both the identifier and the verification code are non-empty. It then writes a type
 * number, the identifier and the code into SetPassword and navigates to the "SET_PASSWORD" route.
 * The two screens share no state with each other, and what they hand on goes only through
 * SetPassword.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.screen.login.SetPassword
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.LoadingDialogRow
import com.mivetec.hub.ui.conpenont.UnderlineEmailCode
import com.mivetec.hub.ui.conpenont.UnderlinePhoneNumber
import com.mivetec.hub.ui.conpenont.UnderlineTextField
import kotlinx.coroutines.delay

/**
 * Phone variant: the first field takes a phone number with a phone keyboard, the second takes a
 * numeric verification code tied to that number, and the button stores password type 1 before
 * moving on.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgetPassword(navController: NavController) {

    val context = LocalContext.current
    var countdown by remember { mutableStateOf(0L) }
    var inputPhone by remember { mutableStateOf("") }
    var inputCode by remember { mutableStateOf("") }

    val scope = rememberCoroutineScope()
    var isLoading by remember { mutableStateOf(false) }
    var isSending by remember { mutableStateOf(false) }
    // Seconds left on the countdown driven by the LaunchedEffect below; its loop runs only while
    // the value is above zero, so while it stays at the initial 0 the effect does nothing.
    var countdownSeconds by remember { mutableStateOf(0) }
    // phone and verifyCode are what the button checks and hands to SetPassword; remember keeps
    // them only while this composable stays in the composition, so a fresh composition of the
    // screen starts them empty.
    var phone by remember { mutableStateOf("") }
    var verifyCode by remember { mutableStateOf("") }
    // Each error string is shown under its field; the onValueChange handlers below set it back to
    // an empty string to clear the message.
    var phoneError by remember { mutableStateOf("") }
    var codeError by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf("") }
    // The strings are read here, during composition, because stringResource is composable and
    // cannot be called inside the onClick lambda, where enterPhoneText and enterCodeText are
    // reused as error messages.
    val title = stringResource(R.string.forget_password)
    val verifyPhoneText = stringResource(R.string.please_verify_phone)
    val enterPhoneText = stringResource(R.string.enter_complete_phone)
    val enterCodeText = stringResource(R.string.enter_code)
    val nextStepText = stringResource(R.string.next_step)

    ColumnBackgroundDark(navController = navController) {
        // The bar's container is transparent, so whatever ColumnBackgroundDark draws behind it
        // shows through; the title and back button use onBackground, the back button at 80 percent
        // alpha.
        CenterAlignedTopAppBar(
            title = { Text(title, color = MaterialTheme.colorScheme.onBackground) },
            navigationIcon = {
                BackButtonLight(
                    navController,
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            actions = {},
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        var showDialog by remember { mutableStateOf(false) }
        // Content column with 20 dp side and 40 dp top and bottom padding; the heading, fields,
        // error line and button stack in it in this order.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = verifyPhoneText,
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 24.sp
            )
            // The Box holds the countdown effect and the input column, and its 20 dp top padding
            // separates them from the heading.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                contentAlignment = Alignment.TopStart
            ) {

                // Counts the remaining seconds down once per second
                LaunchedEffect(countdownSeconds) {
                    // countdownSeconds is also the effect's key, so each decrement changes the
                    // key, and Compose cancels this run while it waits in delay and starts a new
                    // one; in effect each launch does one tick. Starting at 3, the launches at 3,
                    // 2 and 1 each wait a second and decrement, and the launch at 0 skips the loop
                    // and ends.
                    while (countdownSeconds > 0) {
                        delay(1000)
                        countdownSeconds = countdownSeconds - 1
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // The phone field shows phoneError beneath it through its codeError parameter.
                    UnderlineTextField(
                        value = phone,
                        onValueChange = {
                            phone = it
                            if (phone.isNotEmpty()) {
                                // The error clears only once the field holds text; erasing the
                                // field again does not bring the message back, only the next
                                // button press does.
                                phoneError = ""
                            }
                        },
                        placeholder = enterPhoneText,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        codeError = phoneError,
                    )
                    // This gets the current phone so the code field works with whatever number is
                    // typed above. Through setCodeError the component can write its own message
                    // into codeError.
                    UnderlinePhoneNumber(
                        phone = phone,
                        value = verifyCode,
                        onValueChange = {
                            verifyCode = it
                            if (verifyCode.isNotEmpty()) {
                                // Same rule for the code: typing clears codeError, and an empty
                                // code is flagged again only by the button.
                                codeError = ""
                            }
                        },
                        placeholder = enterCodeText,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        codeError = codeError,
                        codeType = 3,
                        setCodeError = {
                            codeError = it
                        }
                    )
                    // The row reads isSending as isLoading; dismissing it or tapping its content
                    // sets isSending back to false.
                    LoadingDialogRow(
                        onDismissRequest = { isSending = false },
                        onContentClick = { isSending = false },
                        isLoading = isSending
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Error line under the fields, drawn from errorMessage in the theme's error color.
                Text(
                    errorMessage,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 16.sp
                )
            }
            // The row centers the button with 40 dp on each side, and the button adds 8 dp of its
            // own on every side.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 40.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Checks run in order and stop at the first failure, so with both fields empty
                // only phoneError is set, and the code is checked on a later press once a phone
                // number is present. Only when both pass are password type 1, the phone and the
                // code written to SetPassword. The setters run before navigate, so the values are
                // stored by the time the "SET_PASSWORD" route is requested.
                Button(
                    onClick = {
                        if (phone.isEmpty()) {
                            phoneError = enterPhoneText
                            // return@Button leaves only the onClick lambda, so nothing is stored
                            // and no navigation happens while a field is empty.
                            return@Button
                        }
                        if (verifyCode.isEmpty()) {
                            codeError = enterCodeText
                            return@Button
                        }
                        SetPassword.setPasswordType(1)
                        SetPassword.setPhone(phone)
                        SetPassword.setVerifyCode(verifyCode)
                        navController.navigate("SET_PASSWORD")
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    shape = RoundedCornerShape(12.dp) // 设置圆角
                ) {
                    // The label is the next-step string in white at the theme's titleMedium size.
                    Text(
                        text = nextStepText,
                        color = Color.White,
                        fontSize = MaterialTheme.typography.titleMedium.fontSize
                    )
                }
            }
        }
    }
}

/**
 * Email variant: same flow as ForgetPassword, with an email field and email keyboard, and with
 * password type 3 and setEmail in place of type 1 and setPhone. Its heading Column closes right
 * after the heading, so the fields, error line and button are further children of
 * ColumnBackgroundDark rather than part of that column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgetPasswordEmail(navController: NavController) {

    val context = LocalContext.current
    var countdown by remember { mutableStateOf(0L) }
    var inputEmail by remember { mutableStateOf("") }
    var inputCode by remember { mutableStateOf("") }

    val scope = rememberCoroutineScope()
    var isLoading by remember { mutableStateOf(false) }
    var isSending by remember { mutableStateOf(false) }
    var countdownSeconds by remember { mutableStateOf(0) }
    var email by remember { mutableStateOf("") }
    var verifyCode by remember { mutableStateOf("") }
    var emailError by remember { mutableStateOf("") }
    var codeError by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf("") }
    val title = stringResource(R.string.forget_password)
    // The heading uses the please_verify_phone string, and the email placeholder doubles as the
    // error message set when the email is empty.
    val verifyPhoneText = stringResource(R.string.please_verify_phone)
    val enterEmailText = stringResource(R.string.enter_email_placeholder)
    val enterCodeText = stringResource(R.string.enter_code)
    val nextStepText = stringResource(R.string.next_step)

    ColumnBackgroundDark(navController = navController) {
        CenterAlignedTopAppBar(
            title = { Text(title, color = MaterialTheme.colorScheme.onBackground) },
            navigationIcon = {
                BackButtonLight(
                    navController,
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            actions = {},
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        var showDialog by remember { mutableStateOf(false) }
        // This column closes after the heading, so the later blocks repeat its 20 dp horizontal
        // padding themselves to line their content up with the heading.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = verifyPhoneText,
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 24.sp
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // The email field shows emailError through the component's codeError parameter.
                UnderlineTextField(
                    value = email,
                    onValueChange = {
                        email = it
                        if (email.isNotEmpty()) {
                            // As on the phone screen, the error clears only when the field becomes
                            // non-empty, and an emptied field is flagged again only by the button.
                            emailError = ""
                        }
                    },
                    placeholder = enterEmailText,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    codeError = emailError,
                )
                // This gets the current email so the code field works with the address typed
                // above. Through setCodeError the component can report its own errors into
                // codeError.
                UnderlineEmailCode(
                    phone = email,
                    value = verifyCode,
                    onValueChange = {
                        verifyCode = it
                        if (verifyCode.isNotEmpty()) {
                            codeError = ""
                        }
                    },
                    placeholder = enterCodeText,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    codeError = codeError,
                    codeType = 3,
                    setCodeError = {
                        codeError = it
                    }
                )
                // Same loading row as on the phone screen, bound to isSending, with both callbacks
                // setting it to false.
                LoadingDialogRow(
                    onDismissRequest = { isSending = false },
                    onContentClick = { isSending = false },
                    isLoading = isSending
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                errorMessage,
                color = MaterialTheme.colorScheme.error,
                fontSize = 16.sp
            )
        }
        // The row adds 40 dp above the button and 20 dp at the sides, whereas the phone screen
        // uses 40 dp at the sides and no top padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 40.dp, end = 20.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The email is checked first and then the code; on success, password type 3, the email
            // and the code go into SetPassword before navigation to "SET_PASSWORD".
            Button(
                onClick = {
                    if (email.isEmpty()) {
                        emailError = enterEmailText
                        return@Button
                    }
                    if (verifyCode.isEmpty()) {
                        codeError = enterCodeText
                        // Leaving the lambda here leaves SetPassword untouched and keeps the user
                        // on this screen.
                        return@Button
                    }
                    SetPassword.setPasswordType(3)
                    SetPassword.setEmail(email)
                    SetPassword.setVerifyCode(verifyCode)
                    navController.navigate("SET_PASSWORD")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                shape = RoundedCornerShape(12.dp) // 设置圆角
            ) {
                // Same next-step label as on the phone screen: white text at titleMedium size.
                Text(
                    text = nextStepText,
                    color = Color.White,
                    fontSize = MaterialTheme.typography.titleMedium.fontSize
                )
            }
        }
    }
}
