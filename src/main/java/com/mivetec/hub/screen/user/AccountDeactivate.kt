/*
 * Implements a two-step account deactivation flow in Compose. AccountDeactivate loads the stored
 * user, shows the masked contact and a warning, and asks for confirmation in
 * AccountDeactivateDialog. After confirmation, a user with a non-blank contact is sent to the
 * ACCOUNT_DEACTIVATE_VERIFY route, and a user without one is deactivated at once with no code.
 * AccountDeactivateVerify takes a phone number and code, stores both in SetPassword, calls
 * deactivateAccount with the code, and on success clears user data and moves to LOGIN_DEFAULT.
 * Both screens get their view models from the hosting ComponentActivity, so they share the same
 * instances.
 */
package com.mivetec.hub.screen.user

import android.content.ContextWrapper
import android.widget.Toast
import androidx.activity.ComponentActivity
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.screen.home.HomeViewModel
import com.mivetec.hub.screen.login.LoginTopContent
import com.mivetec.hub.screen.login.SetPassword
import com.mivetec.hub.ui.conpenont.AppActionDialog
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.LoadingDialogRow
import com.mivetec.hub.ui.conpenont.UnderlinePhoneNumber
import com.mivetec.hub.ui.conpenont.UnderlineTextField
import com.mivetec.hub.utils.encryptPhoneNumber
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Verification screen. Both fields must be non-empty before deactivateAccount runs with the typed
 * code. The result is shown as a toast, and the loading overlay covers the request.
 */
@Composable
fun AccountDeactivateVerify(navController: NavController) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The countdown loop below subtracts 1000 per one-second delay, so this value counts
    // milliseconds even though its name says seconds.
    val countdownSeconds = remember { mutableStateOf(0L) }
    var phoneNumber by remember { mutableStateOf("") }
    var phoneHint by remember { mutableStateOf("") }
    var verificationCode by remember { mutableStateOf("") }
    var codeHint by remember { mutableStateOf("") }
    val coroutineScope = rememberCoroutineScope()
    var errorMessage by remember { mutableStateOf("") }
    var sendBtnEnable by remember { mutableStateOf(false) }
    val currentUser = remember { mutableStateOf<User?>(null) }
    // Keyed on Unit, so this runs once when the screen enters composition. It prefills the phone
    // field with the stored contact, or "" when there is no user or no contact.
    LaunchedEffect(Unit) {
        currentUser.value = UserStore.getUser(context)
        phoneNumber = currentUser.value?.contact ?: ""
    }
    val changePassword = stringResource(id = R.string.change_password)
    val promPhone = stringResource(id = R.string.current_phone_prefix)
    val tipPhone = stringResource(id = R.string.input_phone_placeholder)
    val tipCode = stringResource(id = R.string.enter_code)
    val tipErrorPhone = stringResource(id = R.string.enter_complete_phone)
    val deactivateNextStep = stringResource(id = R.string.next_step)
    var showLoading by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }
    val deactivateOk = stringResource(id = R.string.account_deactivate_success)
    val operationFailed = stringResource(id = R.string.operation_failed)
    val operationException = stringResource(id = R.string.operation_exception)
    // Follows baseContext through nested ContextWrappers until it reaches the first
    // ComponentActivity. The result is null when the chain ends at a context that is not a
    // wrapper. It is remembered per context, so the walk is not repeated on every recomposition.
    val activity = remember(context) {
        generateSequence(context) {
            (it as? ContextWrapper)?.baseContext
        }.filterIsInstance<ComponentActivity>().firstOrNull()
    }
    // Scoping to the activity gives every screen in that activity the same UserScreenViewModel
    // instance. When no activity is found, the default owner from the composition is used instead.
    val viewModel: UserScreenViewModel = activity?.let {
        androidx.lifecycle.viewmodel.compose.viewModel(viewModelStoreOwner = it)
    } ?: androidx.lifecycle.viewmodel.compose.viewModel()
    val homeViewModel: HomeViewModel = activity?.let {
        androidx.lifecycle.viewmodel.compose.viewModel(viewModelStoreOwner = it)
    } ?: androidx.lifecycle.viewmodel.compose.viewModel()
    // 倒计时逻辑：
    LaunchedEffect(countdownSeconds.value) {
        // The effect restarts whenever countdownSeconds changes, and every decrement is such a
        // change. Each run therefore waits one second and subtracts 1000 before the next run takes
        // over: 3000 becomes 2000, then 1000, then 0, where the loop stops.
        while (countdownSeconds.value > 0) {
            delay(1000)
            countdownSeconds.value -= 1000
        }
    }
    // 显示对话框
    if (showDialog) {
        // Confirming this dialog runs the same deactivation as the button. Its navigation sets
        // only launchSingleTop and pops nothing, so the deactivation routes remain below
        // LOGIN_DEFAULT.
        AccountDeactivateDialog(
            onDismissRequest = {
                showDialog = false
            },
            onRequestEnable = {
                showDialog = false
                coroutineScope.launch {
                    // The overlay is shown before the request and hidden in finally, so it closes
                    // after success, after a failed Result, and after a thrown exception.
                    showLoading = true
                    try {
                        // deactivateAccount returns a Result. isSuccess chooses between the
                        // success and failure toasts, and any exception thrown by the call goes to
                        // the catch branch.
                        val result = viewModel.deactivateAccount(context, verificationCode)
                        if (result.isSuccess) {
                            Toast.makeText(context, deactivateOk, Toast.LENGTH_LONG).show()
                            // Holds this screen for one second after the success toast, before the
                            // user data is cleared and the screen is left.
                            delay(1000)
                            viewModel.clearUserData(context)
                            focusManager.clearFocus()
                            keyboardController?.hide()
                            navController.navigate("LOGIN_DEFAULT") {
                                launchSingleTop = true
                            }
                        } else {
                            Toast.makeText(context, operationFailed, Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(context, operationException, Toast.LENGTH_LONG).show()
                    } finally {
                        showLoading = false
                    }
                }
            }
        )
    }
    // Both callbacks only clear showLoading. The overlay is visible while showLoading is true.
    LoadingDialogRow({ showLoading = false }, { showLoading = false }, showLoading)
    // 整个页面的容器
    ColumnBackgroundDark(navController = navController) {
        CenterAlignedTopAppBar(
            title = { Text(stringResource(R.string.account_deactivate)) },
            navigationIcon = {
                BackButtonLight(
                    navController,
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            actions = {},
            colors = TopAppBarDefaults.topAppBarColors(Color.Transparent)
        )
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Masks phoneNumber, which is the editable field, not the stored contact. The text
            // therefore changes as the user types.
            Text(
                text = "$promPhone${encryptPhoneNumber(phoneNumber)}",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                textAlign = TextAlign.Start
            )
            Spacer(modifier = Modifier.height(20.dp))
            // 输入框
            UnderlineTextField(
                value = phoneNumber,
                onValueChange = { phoneNumber = it },
                placeholder = tipPhone,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                ),
                codeError = phoneHint
            )
            //验证码
            UnderlinePhoneNumber(
                phone = phoneNumber,
                value = verificationCode,
                onValueChange = { verificationCode = it },
                placeholder = tipCode,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                ),
                codeError = codeHint,
                setCodeError = { msg ->
                    codeHint = msg
                }
            )
            // The validation order is phone first, then code. Only when both are non-empty are
            // they stored and the request sent.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 40.dp, end = 20.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // An empty phone sets phoneHint. A present phone with an empty code sets codeHint
                // to the enter-code prompt. In both cases no request is made.
                Button(
                    onClick = {
                        if (phoneNumber.isEmpty()) {
                            phoneHint = tipErrorPhone
                        } else if (verificationCode.isEmpty()) {
                            codeHint = tipCode
                        } else {
                            // Phone and code are written to SetPassword before the request.
                            // AccountDeactivate reads SetPassword.verifyCode from there.
                            SetPassword.setPhone(phoneNumber)
                            SetPassword.setVerifyCode(verificationCode)
                            coroutineScope.launch {
                                showLoading = true
                                try {
                                    // Only the typed code is passed. The phone number reaches this
                                    // call only through SetPassword, not as an argument.
                                    val result = viewModel.deactivateAccount(context, verificationCode)
                                    if (result.isSuccess) {
                                        Toast.makeText(context, deactivateOk, Toast.LENGTH_LONG).show()
                                        delay(1000)
                                        viewModel.clearUserData(context)
                                        focusManager.clearFocus()
                                        keyboardController?.hide()
                                        // The deactivation screens are popped, so Back on login
                                        // does not show them again.
                                        navController.navigate("LOGIN_DEFAULT") {
                                            popUpTo("ACCOUNT_DEACTIVATE") { inclusive = true }
                                            launchSingleTop = true
                                        }
                                    } else {
                                        Toast.makeText(context, operationFailed, Toast.LENGTH_LONG).show()
                                    }
                                } catch (e: Exception) {
                                    Toast.makeText(context, operationException, Toast.LENGTH_LONG).show()
                                } finally {
                                    showLoading = false
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(stringResource(R.string.next_step))
                }
            }
        }
    }
}

/**
 * Confirmation screen. It shows the masked stored contact and a warning, and opens
 * AccountDeactivateDialog when Continue is tapped. Confirming the dialog either routes to
 * verification or deactivates directly.
 */
@Composable
fun AccountDeactivate(navController: NavController) {
    val context = LocalContext.current
    val countdownSeconds = remember { mutableStateOf(0L) }
    var showMyProgress by remember { mutableStateOf(false) }
    // Held as the MutableState itself, so it is read and written through .value rather than by
    // delegation.
    var showDialogBottom = remember { mutableStateOf(false) }
    // Starts as "" rather than null. The effect below assigns only a non-empty contact, so this
    // never becomes null.
    var profileName by remember { mutableStateOf<String?>("") }
    val verifyCode = SetPassword.verifyCode.value
    val coroutineScope = rememberCoroutineScope()
    val deactivateOk = stringResource(id = R.string.account_deactivate_success)
    val operationFailed = stringResource(id = R.string.operation_failed)
    val operationException = stringResource(id = R.string.operation_exception)
    val activity = remember(context) {
        generateSequence(context) { ctx ->
            (ctx as? ContextWrapper)?.baseContext
        }.filterIsInstance<ComponentActivity>().firstOrNull()
    }
    val viewModel: UserScreenViewModel = activity?.let {
        androidx.lifecycle.viewmodel.compose.viewModel(viewModelStoreOwner = it)
    } ?: androidx.lifecycle.viewmodel.compose.viewModel()
    val homeViewModel: HomeViewModel = activity?.let {
        androidx.lifecycle.viewmodel.compose.viewModel(viewModelStoreOwner = it)
    } ?: androidx.lifecycle.viewmodel.compose.viewModel()
    // Assigns profileName only when the user exists and its contact is non-empty. Otherwise
    // profileName keeps its previous value.
    LaunchedEffect(Unit) {
        val user = UserStore.getUser(context, 1)
        if (user?.contact?.isNotEmpty() == true) {
            profileName = user.contact
        }
    }
    // 显示注销确认对话框
    if (showDialogBottom.value) {
        // Branches on profileName. Until the user has loaded, profileName is still "", so
        // confirming at that point takes the branch without verification.
        AccountDeactivateDialog(
            onDismissRequest = {
                showDialogBottom.value = false
            },
            onRequestEnable = {
                showDialogBottom.value = false
                // 已绑定手机号时先进入验证页，否则直接注销
                if (!profileName.isNullOrBlank()) {
                    // Logs the current and previous routes on both sides of navigate, so the back
                    // stack can be traced before and after the move to verification.
                    val currentRoute = navController.currentBackStackEntry?.destination?.route
                    val previousRoute = navController.previousBackStackEntry?.destination?.route
                    AppLogUtils.d("NavTrace", "Deactivate->Verify BEFORE current=$currentRoute prev=$previousRoute")
                    // launchSingleTop keeps a second verify entry from being pushed if that route
                    // is already on top. ACCOUNT_DEACTIVATE stays underneath, where the verify
                    // screen's success path pops it inclusively.
                    navController.navigate("ACCOUNT_DEACTIVATE_VERIFY") {
                        launchSingleTop = true
                    }
                    val currentRouteAfter = navController.currentBackStackEntry?.destination?.route
                    val previousRouteAfter = navController.previousBackStackEntry?.destination?.route
                    AppLogUtils.d("NavTrace", "Deactivate->Verify AFTER current=$currentRouteAfter prev=$previousRouteAfter")
                } else {
                    coroutineScope.launch {
                        showMyProgress = true
                        try {
                            // Called without a verification code. This path is reached only when
                            // profileName is null or blank.
                            val result = viewModel.deactivateAccount(context)
                            if (result.isSuccess) {
                                Toast.makeText(context, deactivateOk, Toast.LENGTH_LONG).show()
                                delay(1000)
                                // Cleared before leaving for login, matching the order in the
                                // verify screen, and this screen is popped the same way.
                                viewModel.clearUserData(context)
                                navController.navigate("LOGIN_DEFAULT") {
                                    popUpTo("ACCOUNT_DEACTIVATE") { inclusive = true }
                                    launchSingleTop = true
                                }
                            } else {
                                Toast.makeText(context, operationFailed, Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(context, operationException, Toast.LENGTH_LONG).show()
                        } finally {
                            showMyProgress = false
                        }
                    }
                }
            }
        )
    }
    // Shows the shared loading overlay while the direct deactivation runs. Both dismiss callbacks
    // only reset showMyProgress.
    LoadingDialogRow({ showMyProgress = false }, { showMyProgress = false }, showMyProgress)
    ColumnBackgroundDark(navController = navController) {
        CenterAlignedTopAppBar(
            title = { Text(stringResource(R.string.account_deactivate)) },
            navigationIcon = {
                BackButtonLight(navController, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f))
            },
            actions = {},
            colors = TopAppBarDefaults.topAppBarColors(Color.Transparent)
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Since profileName is never assigned null, the !! does not throw. Before the user has
            // loaded, encryptPhoneNumber receives "".
            LoginTopContent(navController, encryptPhoneNumber(profileName!!), 18)
            Row(
                modifier = Modifier.padding(top = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.account_deactivate_warning),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize
                )
            }
            // Joins five string resources into one sentence. The second and fourth parts are drawn
            // in the theme's primary colour.
            Text(
                text = buildAnnotatedString {
                    append(stringResource(R.string.please_text))
                    withStyle(style = SpanStyle(color = MaterialTheme.colorScheme.primary)) {
                        append(stringResource(R.string.again_confirm))
                    }
                    append(stringResource(R.string.continue_prompt))
                    withStyle(style = SpanStyle(color = MaterialTheme.colorScheme.primary)) {
                        append(stringResource(R.string.permanently_deactivate))
                    }
                    append(stringResource(R.string.question_mark))
                },
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.labelMedium.fontSize
            )
            // The Row and the Button both apply horizontal 20.dp and top 80.dp padding, and these
            // offsets add up. The button ends up 160.dp below the warning text plus the column's
            // 12.dp spacing, and 40.dp in from each side of the column's content area.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 80.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only opens the confirmation dialog. Deactivation itself starts from the dialog's
                // confirm callback.
                Button(
                    onClick = {
                        showDialogBottom.value = true
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 80.dp),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(stringResource(R.string.continue_text))
                }
            }
        }
    }
}

/**
 * visible is always true, so callers control whether the dialog appears by placing it in
 * composition or leaving it out. Confirm maps to onRequestEnable, and cancel or dismiss maps to
 * onDismissRequest.
 */
@Composable
fun AccountDeactivateDialog(
    onDismissRequest: () -> Unit,
    onRequestEnable: () -> Unit
) {
    AppActionDialog(
        visible = true,
        title = stringResource(R.string.account_deactivate),
        message = stringResource(R.string.account_deactivate_dialog_message),
        confirmText = stringResource(R.string.continue_text),
        cancelText = stringResource(R.string.cancel),
        onDismissRequest = onDismissRequest,
        onConfirmClick = onRequestEnable
    ) {
        // The trailing lambda given to AppActionDialog also calls onDismissRequest, so that action
        // closes the dialog the same way a dismiss does.
        onDismissRequest()
    }
}
