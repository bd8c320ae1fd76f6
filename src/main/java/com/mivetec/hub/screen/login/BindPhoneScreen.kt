/*
 * Builds the Compose screen where a user binds a phone number to the account, with a top bar, an
 * optional agreement dialog, phone and code fields, an error row, a loading dialog and a bind
 * button. All inputs and messages live in remembered state that the fields write and the button
 * reads. Tapping the button checks that both fields are filled, sends them as JSON through
 * Service.userBindPhone in a coroutine, then either moves to the success route or shows the server
 * message. The Skip action leaves the flow through LoginHelper instead of binding.
 */
package com.mivetec.hub.screen.login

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
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.network.Service
import com.mivetec.hub.ui.conpenont.AppConfirmDialog
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.LoadingDialogRow
import com.mivetec.hub.ui.conpenont.UnderlinePhoneNumber
import com.mivetec.hub.ui.conpenont.UnderlineTextField
import com.mivetec.hub.utils.LoginHelper
import kotlinx.coroutines.launch

@Composable
fun BindPhoneScreen(navController: NavController) {
    // Captured once so the coroutine started by the button can pass it to the network call and the
    // Toast after this composable call has returned.
    val context = LocalContext.current
    var dialogVisible by remember { mutableStateOf(false) }
    var agreementVisible by remember { mutableStateOf(false) }
    // These strings are resolved here because stringResource is composable and cannot be called
    // from the non-composable onClick lambda that uses enterCodeMsg.
    val enterCodeMsg =stringResource(R.string.enter_code)
    val bindText =stringResource(R.string.bind)
    val title = stringResource(R.string.bind_phone)
    val autoLoginTip = stringResource(R.string.unregistered_auto_login)
    val skip = stringResource(R.string.skip)
    // Error text shown under the phone field; the phone field's onValueChange clears it as soon as
    // the typed value is non-empty.
    var phoneErrorMsg by remember{
        mutableStateOf("")
    }
    val scope = rememberCoroutineScope()

    // 登录接收内容
    var phoneData by remember {
        mutableStateOf("")
    }
    var codeData by remember {
        mutableStateOf("")
    }
    // Error text for the code field; besides being cleared on typing, UnderlinePhoneNumber can set
    // it itself through setCodeError.
    var errorMsg by remember {
        mutableStateOf("")
    }
    var showLoading by remember {
        mutableStateOf(false)
    }
    // Screen-level error shown in the row under the fields; only the bind button's onClick assigns
    // it, either with enterCodeMsg or with the server's message.
    var bindPhoneError by remember {
        mutableStateOf("")
    }

    ColumnBackgroundDark(
        navController = navController
    ) {
        CenterAlignedTopAppBar(
            title = {
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onBackground
                )
            },
            navigationIcon = {
                BackButtonLight(
                    navController,
                    MaterialTheme.colorScheme.onBackground.copy(0.8f)
                )
            },
            actions = {
                Text(
                    skip,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .padding(end = 16.dp)
                        .clickable{
                            // Skipping does not call the bind service; the helper decides where in
                            // the back stack to return.
                            LoginHelper.popBackToBeforeLogin(navController)
                        },
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
            )
        )
        var scaningLogo = R.drawable.ic_scaning_logo
        // While agreementVisible is true the dialog is shown; Reject clears only agreementVisible,
        // while Agree clears both it and dialogVisible.
        if (agreementVisible) {
            AppConfirmDialog( // 复用确认弹窗
                title = stringResource(R.string.privacy_agreement_title),
                content = buildAnnotatedString {
                    // buildAnnotatedString runs its builder during composition, so these
                    // composable string lookups work here and are read again on each recomposition
                    // while the dialog is up.
                    val prefix = stringResource(R.string.privacy_agreement_prefix)
                    val userAgreementTitle = stringResource(R.string.user_agreement_title)
                    val and = stringResource(R.string.privacy_agreement_and)
                    val privacyTitle = stringResource(R.string.privacy_policy_title)
                    val suffix = stringResource(R.string.privacy_agreement_suffix)

                    append(prefix)
                    // Tapping this span navigates to the USER_AGREEMENT route without touching
                    // agreementVisible, so the dialog state is left as it was.
                    withLink(
                        LinkAnnotation.Clickable(
                            tag = "user_agreement",
                            linkInteractionListener = {
                                navController.navigate("USER_AGREEMENT")
                            }, styles = TextLinkStyles(
                                style = SpanStyle(color = Color(0xFF0067D6))
                            ),
                        )
                    ) {
                        append(userAgreementTitle)
                    }
                    append(and)
                    withLink(
                        LinkAnnotation.Clickable(
                            tag = "privacy_policy",
                            linkInteractionListener = {
                                navController.navigate("PRIVACY_POLICY")
                            }, styles = TextLinkStyles(
                                style = SpanStyle(color = Color(0xFF0067D6))
                            )
                        )
                    ) {
                        append(privacyTitle)
                    }
                    // The resulting text reads prefix, user-agreement link, joining word,
                    // privacy-policy link, suffix, in that order, so each link sits between the
                    // localized fragments.
                    append(suffix)
                },
                confirmText = stringResource(R.string.agree_and_login),
                cancelText = stringResource(R.string.reject), // 拒绝按钮文本
                onCancel = {
                    agreementVisible = false
                },
                onConfirm = {
                    agreementVisible = false
                    dialogVisible = false

                }
            )
        }
        // 内容区域
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 垂直间隔
            Spacer(modifier = Modifier.height(120.dp))
            // Each keystroke replaces phoneData; the value is also passed to the code field below,
            // so both fields always see the same number.
            UnderlineTextField(
                value = phoneData,
                onValueChange = {
                    phoneData = it
                    if (phoneData.isNotEmpty()) phoneErrorMsg = ""
                },
                placeholder = stringResource(R.string.enter_phone),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                ),
                codeError = phoneErrorMsg
            )
            // The current phone number goes to the code field.
            UnderlinePhoneNumber(
                phone = phoneData,
                value = codeData,
                onValueChange = {
                    codeData = it
                    if (codeData.isNotEmpty()) errorMsg = ""
                },
                placeholder = stringResource(R.string.enter_code),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                ),
                codeError = errorMsg,
                setCodeError = {errorMsg = it}
            )
            // Holds bindPhoneError; with an empty string the Text is empty, and the row keeps its
            // 12 dp vertical padding either way.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = bindPhoneError,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize
                )
            }
            // Visible only while showLoading is true; both a dismiss request and a tap on its
            // content set it back to false.
            LoadingDialogRow(
                onDismissRequest = {showLoading = false},
                onContentClick = { showLoading = false },
                isLoading = showLoading
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ){
                // An empty phone or an empty code stops here and puts enterCodeMsg in the error
                // row; only when both are non-empty is a request sent.
                Button(
                    onClick = {
                        if(phoneData.isEmpty()){
                            bindPhoneError = enterCodeMsg
                        }else if(codeData.isEmpty()){
                            bindPhoneError = enterCodeMsg
                        }else{
                            // For phoneData "123" and codeData "4567" this yields a JSON object
                            // with contact "123" and verification_code "4567"; the key order in
                            // the string follows the HashMap.
                            val params = HashMap<String, String>()
                            params.put("contact", phoneData)
                            params.put("verification_code", codeData)
                            // 使用toJson方法将参数转换为JSON字符串
                            val postBodySend =  Gson().toJson(params)
                            // The request runs in the composition-bound scope, so leaving this
                            // screen cancels it along with any later state change or navigation.
                            scope.launch {
                                val response = Service.userBindPhone(context, postBodySend)
                                // Only code 200 counts as success; any other code takes the else
                                // branch, whatever its value.
                                if(response.code == 200) {
                                    navController.navigate("BIND_PHONE_SUCCESS"){
                                        // Removing BIND_PHONE inclusively means Back from the
                                        // success screen does not come here; launchSingleTop keeps
                                        // a second quick success from stacking another copy of the
                                        // success route.
                                        popUpTo("BIND_PHONE") { inclusive = true }
                                        launchSingleTop = true
                                    }
                                }else{
                                    // The same server message goes both to the error row, where it
                                    // stays after the Toast fades, and to a short Toast.
                                    bindPhoneError = response.msg
                                    Toast.makeText(context,response.msg,Toast.LENGTH_SHORT).show()
                                }

                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(
                        text = bindText,
                        color = Color.White,
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize
                    )
                }

            }

            // 自动注册提示文本
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 12.dp)
                    .height(20.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {

                // Static hint from the unregistered_auto_login string, shown under the button
                // whatever the input state.
                Text(
                    text = autoLoginTip,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize
                )
            }

        }
    }
}
