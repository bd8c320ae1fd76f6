/*
 * Two Compose screens drive a phone-number change in two steps. PhoneAlter loads the stored user
 * and token from UserStore, prefills the phone field with the user's contact and shows it masked,
 * then navigates to the "SET_NEW_PHONE" route once both the phone and code fields are non-empty.
 * SetNewPhoneNumber collects the new number and its code, checks both for emptiness, and hands its
 * state holders to submitNewPhone inside a coroutine, with a loading dialog bound to isSubmitting.
 * Each screen keeps its own remembered state, so nothing typed on the first screen reaches the
 * second through this code.
 */
package com.mivetec.hub.screen.user

import android.widget.Toast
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.LoadingDialogRow
import com.mivetec.hub.ui.conpenont.UnderlinePhoneNumber
import com.mivetec.hub.ui.conpenont.UnderlineTextField
import com.mivetec.hub.utils.encryptPhoneNumber
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PhoneAlter(navController: NavController) {
    val context = LocalContext.current

    val scope = rememberCoroutineScope()

    // Holds milliseconds and only moves in 1000 ms steps, so a start of 1500 goes 1500, 500, -500
    // and then stops because the loop only runs while the value is above zero.
    val timeout = remember { mutableStateOf(0L) }

    val phone = remember {
        mutableStateOf("")
    }
    val phoneError = remember { mutableStateOf("") }

    val code = remember { mutableStateOf("") }
    val codeError = remember {
        mutableStateOf("")
    }
    val requestCode = remember { mutableStateOf(false) }
    val isSubmitting = remember { mutableStateOf(false) }

    val retryCount = remember { mutableStateOf(0) }
    val sendCodeLabel = stringResource(R.string.send_code)
    // The label is resolved once and stored, so the remembered text keeps the string from the
    // first composition even if resources change later.
    val sendCodeText = remember { mutableStateOf(sendCodeLabel) }
    val user = remember { mutableStateOf<User?>(null) }
    val token = remember { mutableStateOf("") }
    val codeRequired = stringResource(R.string.enter_code)
    val phoneRequired = stringResource(R.string.enter_phone)

    // Counts the resend timeout down once per second
    LaunchedEffect(timeout.value) {
        // Each decrement changes the effect's key, so Compose cancels this coroutine at its next
        // delay and starts a fresh one; the net result is still one 1000 ms step per second. For
        // example, 3000 becomes 2000, then 1000, then 0, where the new effect's loop does not run.
        while (timeout.value > 0) {
            delay(1000L)
            timeout.value -= 1000L
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition. Until the reads finish,
    // user is null and phone is empty, and anything typed before then is overwritten by the loaded
    // contact.
    LaunchedEffect(Unit) {
        user.value = UserStore.getUser(context)
        // Falls back to an empty string when no user is stored or the user has no contact, which
        // later trips the empty-phone check on submit.
        phone.value = user.value?.contact ?: ""
        token.value = UserStore.getToken(context)
    }
    ColumnBackgroundDark(navController = navController) {

        val colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        CenterAlignedTopAppBar(
            title = {
                Text(
                    text = "",
                    fontSize = 16.sp,
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
            navigationIcon = {
                BackButtonLight(
                    navController = navController,
                    tint = Color(250, 252, 255, 255),
                )
            },
            actions = {

            },
            colors = colors
        )


        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                stringResource(R.string.phone_change_hint),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                textAlign = TextAlign.Start,
            )
            // Reads the same phone state that the field below edits, so the masked line changes as
            // the user types rather than always showing the stored number.
            Text(
                stringResource(R.string.current_phone_prefix) + encryptPhoneNumber(phone.value),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                textAlign = TextAlign.Start,
            )



            Spacer(Modifier.height(20.dp))
            // Any error text shown under this field comes from phoneError, which only the submit
            // button sets.
            UnderlineTextField(
                value = phone.value,
                onValueChange = { phone.value = it },
                placeholder = stringResource(R.string.input_phone_placeholder),
                codeError = phoneError.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
            // Gets the phone value currently in the field plus setCodeError, so the component can
            // write an error back into codeError itself.
            UnderlinePhoneNumber(
                phone = phone.value,
                onValueChange = { code.value = it },
                value = code.value,
                placeholder = stringResource(R.string.enter_code),
                codeError = codeError.value,

                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                setCodeError = { codeError.value = it },
            )



            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp, 40.dp, 20.dp, 0.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = {
                        if (phone.value.isEmpty()) {
                            // The else-if chain sets at most one error per tap, checking the phone
                            // first, so an empty phone hides a missing-code error until the phone
                            // is filled in.
                            phoneError.value = phoneRequired
                        } else if (code.value.isEmpty()) {
                            codeError.value = codeRequired
                        } else{
                            // Only emptiness is checked before leaving; the route string must
                            // match the destination name registered with the NavController.
                            navController.navigate("SET_NEW_PHONE")
                        }
                    },

                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(stringResource(R.string.phone_change_submit))
                }
            }
        }
    }

}

@Composable
fun SetNewPhoneNumber(navController: NavController) {
    val context = LocalContext.current
    val timeout = remember { mutableStateOf(0L) }
    val phoneNumber = remember {
        mutableStateOf("")
    }
    val phoneNumberError = remember {
        mutableStateOf("")
    }
    val code = remember { mutableStateOf("") }
    val codeError = remember {
        mutableStateOf("")
    }
    val requestCode = remember { mutableStateOf(false) }
    val isSubmitting = remember { mutableStateOf(false) }
    
    val retryCount = remember { mutableStateOf(0) }
    val sendCodeLabel = stringResource(R.string.send_code)
    val sendCodeText = remember { mutableStateOf(sendCodeLabel) }
    
    val scope = rememberCoroutineScope()

    // stringResource is composable and cannot be called from the click handler or the coroutine,
    // so every message those use is resolved here during composition.
    val sendException = stringResource(R.string.send_exception)
    val modifySuccess = stringResource(R.string.modify_success_relogin)
    val closedText = stringResource(R.string.closed)
    val codeErrorMsg = stringResource(R.string.enter_code)
    val phoneError = stringResource(R.string.enter_phone)

    // Counts the resend timeout down once per second
    LaunchedEffect(timeout.value){
        // Uses the same restart-per-tick pattern as PhoneAlter, stepping down by 1000 ms each time
        // the key changes.
        while (timeout.value >0){
            delay(1000L)
            timeout.value -=1000L
        }
    }
    
    ColumnBackgroundDark(navController = navController) {

        val colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        CenterAlignedTopAppBar(
            title = {
                Text(
                    text = "",
                    fontSize = 16.sp,
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
            navigationIcon = {
                BackButtonLight(
                    navController = navController,
                    tint = Color(250, 252, 255, 255),
                )
            },
            actions = {

            },
            colors = colors
        )
        Column(
            modifier = Modifier

                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                stringResource(R.string.bind_new_phone_hint),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                textAlign = TextAlign.Start,
            )

            Spacer(Modifier.height(36.dp))

            // 手机号输入框（来自通用组件）
            UnderlineTextField(
                value = phoneNumber.value,
                onValueChange = { phoneNumber.value = it },
                placeholder = stringResource(R.string.input_phone_placeholder),
               codeError = phoneNumberError.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
            // Unlike the first screen, the code field here asks for a numeric keyboard.
            UnderlinePhoneNumber(
                phone = phoneNumber.value,
                onValueChange = { code.value = it },
                value = code.value,
                placeholder = stringResource(R.string.enter_code),
                codeError = codeError.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                setCodeError = { codeError.value = it },
            )


            // 提交按钮
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp, 40.dp, 20.dp, 0.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = {
                        // 校验：手机号
                        if (phoneNumber.value.isEmpty()) {
                            phoneNumberError.value = phoneError
                            // The labeled return ends only the click lambda, so an empty number
                            // never reaches the code check or the submit coroutine.
                            return@Button
                        }
                        // 校验：验证码
                        if (code.value.isEmpty()) {
                            codeError.value = codeErrorMsg
                            return@Button
                        }
                        scope.launch{
                            // Passes the MutableState holders themselves rather than their values,
                            // which gives submitNewPhone write access to isSubmitting, the inputs
                            // and codeError. The coroutine belongs to the remembered scope, so it
                            // is cancelled when this screen leaves composition.
                            submitNewPhone(context, modifySuccess, navController, sendException, isSubmitting, phoneNumber, code, codeError)
                        }

                    },

                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    shape = RoundedCornerShape(12.dp),
                ){Text(stringResource(R.string.phone_change_submit))}
            }
        }
        // Receives isSubmitting's current value together with two callbacks, both of which clear
        // isSubmitting.
        LoadingDialogRow(
            { isSubmitting.value = false },
            {
                // Only this second callback shows the closed toast before clearing the flag.
                Toast.makeText(context, closedText, Toast.LENGTH_SHORT).show()
                isSubmitting.value = false
            },
            isSubmitting.value,
        )
    }
}
