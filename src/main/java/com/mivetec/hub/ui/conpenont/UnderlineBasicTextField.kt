/*
 * Provides three Compose input components that draw a single-line BasicTextField without its
 * default decoration and paint their own placeholder, clear icon, underline and an error line.
 * Each component shows the value passed in and reports edits and clears through onValueChange, so
 * the caller must store the new value and pass it back for the text to change. Focus is kept in
 * local state set by onFocusChanged, and it drives both the cursor color and the underline color.
 * The phone and email components add a send button. Its click checks the countdown and the input
 * length, then launches sendPhoneCode or sendEmailCode in a scope tied to the composition, passing
 * setters for the sent flag, busy flag and countdown seconds. The plain text field switches a
 * masking transformation on and off for password keyboards.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivetec.hub.R
import kotlinx.coroutines.launch

/**
 * 带下划线的手机号输入框组件（输入框带下方下划线 + 右侧发送验证码按钮）
 *
 * @param phone 输入的手机号
 * @param value 输入的验证码值
 * @param onValueChange 验证码值变化回调
 * @param modifier 组件修饰符
 * @param textStyle 输入文本样式
 * @param keyboardOptions 键盘类型配置，默认使用系统默认键盘
 * @param unfocusedColor 无焦点下的文本和下划线颜色，默认使用主题色 60% 透明度
 * @param focusedColor 获得焦点时的文本颜色，默认使用主题色
 * @param underlineHeight 下划线高度（单位dp），默认 1dp
 * @param codeError 验证码错误
 * @param codeType 验证码类型
 * @param setCodeError 设置验证码错误
 */
@Composable
fun UnderlinePhoneNumber(
    phone: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    textStyle: TextStyle = TextStyle(
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = MaterialTheme.typography.labelLarge.fontSize
    ),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    unfocusedColor: Color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
    focusedColor: Color = MaterialTheme.colorScheme.onBackground,
    underlineHeight: Int = 1,
    codeError: String = "",
    codeType: Int = 1,
    setCodeError: (String) -> Unit,
) {
    // 协程作用域：用于后续验证码发送、倒计时等异步操作
    val scope = rememberCoroutineScope()

    // 获取当前上下文（用于获取资源）
    val context = LocalContext.current

    // 验证码倒计时（秒）：0 表示按钮可点击，>0 表示点击无效并显示剩余秒数
    var countdown by remember { mutableIntStateOf(0) }
    // 是否已发送过验证码，决定按钮显示“重新发送”还是“发送验证码”
    var codeSent by remember { mutableStateOf(false) }
    // 是否正在发送验证码
    var sendBusy by remember { mutableStateOf(false) }

    // 按钮文本：倒计时大于 0 显示剩余秒数，否则根据是否已发送显示“重新发送”或“发送验证码”
    val buttonText = if (countdown > 0) {
        // The countdown seconds are the format argument of the resource string, so a countdown of
        // 42 renders that string with 42 in it. When the countdown is back at 0, the label returns
        // to one of the two plain strings, chosen by codeSent.
        stringResource(R.string.resend_seconds_format, countdown)
    } else {if (codeSent) stringResource(R.string.resend) else stringResource(R.string.send_code)}

    // BoxWithConstraints is used here to read the incoming maximum width, from which the field
    // width and the inner text area width are derived.
    BoxWithConstraints(
        modifier = modifier.padding(start = 0.dp).fillMaxWidth()
    ) {
        // Width budget: the field gets maxWidth minus 150 dp, while the spacer and button take 10
        // + 120 = 130 dp. On a 360 dp wide parent the field is 210 dp and 20 dp is left over.
        val maxWidth = this.maxWidth
        // 获得焦点
        var isFocused by remember { mutableStateOf(false) }

        // 占位符文本样式
        val placeholderTextStyle = TextStyle(
            color = unfocusedColor,
            fontSize = MaterialTheme.typography.labelLarge.fontSize
        )

        // Stacks the error line above the row that holds the field and the button, so the error
        // spans the full width rather than only the field.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 3.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows whatever codeError the caller passes, including the message this component
                // reports through setCodeError when the number is too short.
                Text(
                    text = codeError,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 14.sp
                )
            }

            // 输入框 和 下划线容器：水平排列【输入框】和【验证码按钮】
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 核心：无默认下划线的输入框
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = modifier
                        .width(maxWidth - 150.dp)
                        .onFocusChanged { focusState ->
                            isFocused = focusState.isFocused
                        },
                    textStyle = textStyle,
                    keyboardOptions = keyboardOptions,
                    singleLine = true,
                    cursorBrush = SolidColor(if (isFocused) focusedColor else unfocusedColor),

                    decorationBox = { innerTextField ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                        ) {
                            // 文本 和 刪除图标
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 3.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {

                                // The text area is 40 dp narrower than the field (maxWidth - 190
                                // dp versus maxWidth - 150 dp), which leaves room in the row for
                                // the 14 dp clear icon. At 360 dp that is 170 dp of text inside a
                                // 210 dp field.
                                Box(
                                    modifier = Modifier.width(maxWidth - 190.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {


                                    // 当输入框为空，显示占位符文本
                                    if (value.isEmpty()) {
                                        // Drawn in the same Box before innerTextField, so the
                                        // placeholder sits under the editable text at the top
                                        // start corner and disappears as soon as the value has a
                                        // character.
                                        Text(
                                            text = placeholder,
                                            style = placeholderTextStyle
                                        )
                                    }
                                    // innerTextField is the actual editable text and must be
                                    // called exactly once inside the decoration box; everything
                                    // else here is decoration around it.
                                    innerTextField()
                                }
                                // 当输入框不为空，显示删除图标
                                if (value.isNotEmpty()) {
                                    // The clear icon does not change the text itself: it calls
                                    // onValueChange with an empty string, so the field empties
                                    // only if the caller stores that value.
                                    Icon(
                                        painter = painterResource(R.drawable.ic_close_thin),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(14.dp)
                                            .padding(top = 2.dp)
                                            .clickable { onValueChange("") },
                                        tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.9f)
                                    )
                                }
                            }

                            // Fixed 6 dp gap between the text row and the underline. The underline
                            // then takes the full width of the decoration box, not just the text
                            // area.
                            Spacer(modifier = Modifier.height(6.dp))

                            // 下划线容器：实现输入框下方的自定义下划线
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(underlineHeight.dp)
                                    // 根据焦点状态切换背景色
                                    .background(if (isFocused) focusedColor else unfocusedColor)
                            )
                        }
                    }
                )

                // This 10 dp plus the 120 dp button width is the 130 dp that the field's maxWidth
                // - 150 dp subtraction makes room for.
                Spacer(modifier = Modifier.width(10.dp))

                // -------------- 发送验证码按钮 --------------
                Button(
                    onClick = {
                        // 倒计时 > 0 时，禁止点击
                        if (countdown <= 0) {
                            // Only the length is checked: a phone string shorter than 5 characters
                            // stops here, reports an error and starts no request.
                            if (phone.length < 5) {
                                // The message is read with context.getString because this runs
                                // inside the click lambda, where stringResource cannot be called;
                                // stringResource works only during composition.
                                setCodeError(context.getString(R.string.enter_valid_phone))
                            } else {
                                // Set before the coroutine starts. The coroutine also receives a
                                // setter for this flag, so sendPhoneCode can change it again.
                                sendBusy = true
                                // 启动协程发送验证码
                                scope.launch {
                                    // The three trailing lambdas write codeSent, sendBusy and
                                    // countdown of this component, so the values sendPhoneCode
                                    // passes to them recompose the button label. The scope comes
                                    // from rememberCoroutineScope, so the launched work is
                                    // cancelled when this component leaves the composition.
                                    sendPhoneCode(
                                        phone,
                                        codeType,
                                        context,
                                        setCodeError,
                                        { codeSent = it },
                                        { sendBusy = it },
                                        { countdown = it })
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .width(120.dp)
                        .padding(top = 2.dp),
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp,vertical = 0.dp)
                ) {
                    // softWrap false with maxLines 1 and Ellipsis keeps the label on one line
                    // inside the fixed 120 dp button. Longer localized text is cut with an
                    // ellipsis instead of wrapping.
                    Text(
                        buttonText,
                        color = Color.White, // 按钮文字颜色
                        fontSize = MaterialTheme.typography.labelSmall.fontSize,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }

        }
    }
}


/**
 * 带下划线的邮箱验证码输入框组件（输入框带下方下划线 + 右侧发送验证码按钮）
 *
 * @param phone 输入的邮箱
 * @param value 输入的验证码值
 * @param onValueChange 验证码值变化回调
 * @param modifier 组件修饰符
 * @param textStyle 输入文本样式
 * @param keyboardOptions 键盘类型配置，默认使用系统默认键盘
 * @param unfocusedColor 无焦点下的文本和下划线颜色，默认使用主题色 60% 透明度
 * @param focusedColor 获得焦点时的文本颜色，默认使用主题色
 * @param underlineHeight 下划线高度（单位dp），默认 1dp
 * @param codeError 验证码错误
 * @param codeType 验证码类型
 * @param setCodeError 设置验证码错误
 */
@Composable
fun UnderlineEmailCode(
    phone: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    textStyle: TextStyle = TextStyle(
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = MaterialTheme.typography.labelLarge.fontSize
    ),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    unfocusedColor: Color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
    focusedColor: Color = MaterialTheme.colorScheme.onBackground,
    underlineHeight: Int = 1,
    codeError: String = "",
    codeType: Int = 1,
    setCodeError: (String) -> Unit,
) {
    // 协程作用域：用于后续验证码发送、倒计时等异步操作
    val scope = rememberCoroutineScope()

    // 获取当前上下文（用于获取资源）
    val context = LocalContext.current

    // 验证码倒计时（秒）：0 表示按钮可点击，>0 表示点击无效并显示剩余秒数
    var countdown by remember { mutableIntStateOf(0) }

    // 是否已发送过验证码，决定按钮显示“重新发送”还是“发送验证码”
    var codeSent by remember { mutableStateOf(false) }
    // 是否正在发送验证码
    var sendBusy by remember { mutableStateOf(false) }

    // 按钮文本：倒计时大于 0 显示剩余秒数，否则根据是否已发送显示“重新发送”或“发送验证码”
    val buttonText = if (countdown > 0) {
        // Same label rule as the phone component: a positive countdown, for example 59, is
        // formatted into the resend string while the wait runs.
        stringResource(R.string.resend_seconds_format, countdown)
    } else {
        // With the countdown at 0, codeSent picks the resource id first, and a single
        // stringResource call resolves it.
        stringResource(if (codeSent) R.string.resend else R.string.send_code)
    }

    // Reads the parent's maximum width as the phone component does; the field and text area use
    // the same 150 dp and 190 dp subtractions.
    BoxWithConstraints(
        modifier = modifier.padding(start = 0.dp).fillMaxWidth()
    ) {
        // At 400 dp this gives a 250 dp field and a 210 dp text area, with 130 dp taken by the
        // spacer and button.
        val maxWidth = this.maxWidth
        // 获得焦点
        var isFocused by remember { mutableStateOf(false) }

        // 占位符文本样式
        val placeholderTextStyle = TextStyle(
            color = unfocusedColor,
            fontSize = MaterialTheme.typography.labelLarge.fontSize
        )

        // 输入框 和 下划线容器：水平排列【输入框】和【验证码按钮】
        Row(
            modifier = Modifier
                .padding(top = 3.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 核心：无默认下划线的输入框
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = modifier
                    .width(maxWidth - 150.dp)
                    .onFocusChanged { focusState ->
                        isFocused = focusState.isFocused
                    },
                textStyle = textStyle,
                keyboardOptions = keyboardOptions,
                singleLine = true,
                cursorBrush = SolidColor(if (isFocused) focusedColor else unfocusedColor),

                decorationBox = { innerTextField ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                    ) {
                        // Unlike the phone component, the error line lives inside the decoration
                        // box. It is therefore as wide as the text field and sits above the typed
                        // text, not above the button.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Error text in the theme's error color at 14 sp; the length check in
                            // the button click can set it through setCodeError.
                            Text(
                                text = codeError,
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 14.sp
                            )
                        }
                        // The text row is padded 3 dp below the error line and puts the text area
                        // and the clear icon at opposite ends.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 3.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {

                            // The text area is 40 dp narrower than the field, leaving space for
                            // the 14 dp clear icon at the end of the row.
                            Box(
                                modifier = Modifier.width(maxWidth - 190.dp),
                                contentAlignment = Alignment.TopStart
                            ) {

                                // 当输入框为空，显示占位符文本
                                if (value.isEmpty()) {
                                    // Placeholder and typed text share this Box; the placeholder
                                    // is drawn first and only while value is empty.
                                    Text(
                                        text = placeholder,
                                        style = placeholderTextStyle
                                    )
                                }
                                innerTextField()
                            }
                            // 当输入框不为空，显示删除图标
                            if (value.isNotEmpty()) {
                                // Clearing goes through the caller's onValueChange, the same path
                                // as typing.
                                Icon(
                                    painter = painterResource(R.drawable.ic_close_thin),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(14.dp)
                                        .padding(top = 2.dp)
                                        .clickable { onValueChange("") },
                                    tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.9f)
                                )
                            }
                        }
                        // 下划线容器：实现输入框下方的自定义下划线
                        Spacer(modifier = Modifier.height(6.dp))
                        // One underline spans the whole decoration box, in focusedColor while the
                        // field has focus and unfocusedColor otherwise; its thickness is
                        // underlineHeight in dp.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(underlineHeight.dp)
                                // 根据焦点状态切换背景色
                                .background(if (isFocused) focusedColor else unfocusedColor)
                        )
                    }

                }
            )

            // The spacer plus the 120 dp button use 130 dp of the 150 dp subtracted from the field
            // width.
            Spacer(modifier = Modifier.width(10.dp))

            // -------------- 发送验证码按钮 --------------
            Button(
                onClick = {
                    // 倒计时 > 0 时，禁止点击
                    if (countdown <= 0) {
                        // Same five-character minimum as the phone component, applied to the
                        // string passed in the phone parameter. A shorter value reports
                        // enter_valid_code and sends nothing.
                        if (phone.length < 5) {
                            setCodeError(context.getString(R.string.enter_valid_code))
                        } else {
                            // Marked busy before launching; sendEmailCode gets setters for this
                            // flag, the countdown and the sent state.
                            sendBusy = true
                            // 启动协程发送验证码
                            scope.launch {
                                // Runs in the remembered scope, so the request can suspend without
                                // blocking the click handler. The lambdas are how sendEmailCode
                                // updates the label state of this instance.
                                sendEmailCode(
                                    phone,
                                    codeType,
                                    context,
                                    setCodeError,
                                    { codeSent = it },
                                    { sendBusy = it },
                                    { countdown = it })
                            }
                        }
                    }
                },
                modifier = Modifier
                    .width(120.dp)
                    .padding(top = 10.dp),


                shape = RoundedCornerShape(10.dp),

                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                // Same single-line, ellipsized white label as the phone button, sized from the
                // labelSmall typography.
                Text(
                    buttonText,
                    color = Color.White, // 按钮文字颜色
                    fontSize = MaterialTheme.typography.labelSmall.fontSize,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * 带下划线的单行输入框公共组件
 *
 * 适用于各种文本输入场景，支持自定义输入样式、错误提示和自定义下划线样式
 *
 * @param value 输入框文本内容
 * @param onValueChange 文本变化回调函数
 * @param modifier 外部传入的 Modifier，用于控制输入框的宽、高、边距等
 * @param textStyle 文本样式，控制文字的颜色、字号、字重等
 * @param keyboardOptions 键盘类型配置，可设置数字键盘、Email 键盘、密码键盘等
 * @param unfocusedColor 无焦点下的文本和下划线颜色，默认使用主题色 60% 透明度
 * @param focusedColor 获得焦点时的文本颜色，默认使用主题色
 * @param underlineHeight 下划线高度（单位dp），默认 1dp
 * @param codeError 验证码错误
 */

@Composable
fun UnderlineTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    textStyle: TextStyle = TextStyle(
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = MaterialTheme.typography.labelLarge.fontSize
    ),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    unfocusedColor: Color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
    focusedColor: Color = MaterialTheme.colorScheme.onBackground,
    underlineHeight: Int = 1,
    codeError: String = ""
) {
    // Focus state, updated by onFocusChanged and read by both the cursor brush and the underline
    // color.
    var isFocused by remember { mutableStateOf(false) }

    // The user's choice to show the password, flipped by the eye icon; remember keeps it across
    // recompositions.
    var showPassword = remember { mutableStateOf(false) }

    // Flag that decides whether PasswordVisualTransformation is applied; the branch below rewrites
    // it on every composition from the keyboard type and showPassword.
    val isPasswordHidden = remember { mutableStateOf(true) }

    // Masking depends only on the keyboard type, so a field becomes a password field only when the
    // caller passes KeyboardType.Password in keyboardOptions.
    if (keyboardOptions.keyboardType == KeyboardType.Password) {
        // With a Password keyboard: showPassword true gives isPasswordHidden false and plain text;
        // showPassword false gives isPasswordHidden true and masked dots.
        if (showPassword.value) {
            isPasswordHidden.value = false
        } else {
            isPasswordHidden.value = true
        }
    } else {
        // Any other keyboard type is never masked, whatever showPassword holds.
        isPasswordHidden.value = false
    }
    // 占位符文本样式
    val placeholderTextStyle = TextStyle(
        color = unfocusedColor,
        fontSize = MaterialTheme.typography.labelLarge.fontSize
    )

    // The constraints from the caller's modifier give maxWidth, from which the text area width is
    // derived.
    BoxWithConstraints(
        modifier = modifier
    ) {

        // 父布局的最大宽度
        val maxWidth = this.maxWidth

        // 修改编辑框的宽度
        val customMaxWidth = maxWidth - 50.dp

        // The field fills the width and is pushed down 10 dp. visualTransformation only changes
        // how the text is drawn, so value and onValueChange still carry the plain characters.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .onFocusChanged { focusState -> isFocused = focusState.isFocused },
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            singleLine = true,
            visualTransformation = if (isPasswordHidden.value)
                PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(if (isFocused) focusedColor else unfocusedColor),

            decorationBox = { innerTextField ->
                // 输入框样式
                Column(modifier = Modifier.fillMaxWidth()) {

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Error line drawn above the text inside the field's decoration, in the
                        // theme's error color.
                        Text(
                            text = codeError,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 14.sp
                        )
                    }

                    // SpaceBetween pushes the icons to the end of the row, after the fixed-width
                    // text area.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // customMaxWidth leaves 50 dp for the trailing icons. At 360 dp the text
                        // area gets 310 dp, and the 12 dp clear icon and the 24 dp eye icon share
                        // the remaining 50 dp.
                        Box(
                            modifier = Modifier.width(customMaxWidth), // 使用 width 并计算剩余空间
                            contentAlignment = Alignment.TopStart // 或者根据需要调整对齐方式
                        ) {
                            // 当输入框为空，显示占位符文本
                            if (value.isEmpty()) {
                                // Placeholder shown only for an empty value, under the editable
                                // text in the same Box.
                                Text(
                                    text = placeholder,
                                    style = placeholderTextStyle
                                )
                            }
                            innerTextField()
                        }

                        // The clear icon appears only when there is text and empties it through
                        // onValueChange; it is 12 dp here against 14 dp in the code input
                        // components.
                        if (value.isNotEmpty()) {
                            // 输入框不为空时，显示清空图标
                            Icon(
                                painter = painterResource(R.drawable.ic_close_thin),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(12.dp)
                                    .clickable {
                                        // 点击清空输入
                                        onValueChange("")
                                    },
                                tint = MaterialTheme.colorScheme.onBackground.copy(
                                    alpha = 0.9f
                                )
                            )
                        }

                        // The eye icon is shown for every Password keyboard, even with empty text.
                        // Its drawable follows showPassword: ic_see while the password is visible,
                        // ic_secret while it is masked.
                        if (keyboardOptions.keyboardType == KeyboardType.Password) {
                            // Toggling showPassword recomposes the function, which recomputes
                            // isPasswordHidden and switches the visual transformation.
                            Icon(
                                painter = painterResource(if (showPassword.value) R.drawable.ic_see else R.drawable.ic_secret),
                                contentDescription = null, // 图标内容描述（用于无障碍功能）
                                modifier = Modifier
                                    .size(24.dp) // 图标大小：宽度和高度均为 24dp
                                    .clickable {
                                        // 点击切换密码可见性状态
                                        showPassword.value = !showPassword.value
                                    },
                                tint = MaterialTheme.colorScheme.onBackground.copy(
                                    alpha = 0.9f
                                ) // 图标颜色：主题背景色 + 90% 透明度
                            )
                        }

                    }
                    // The full-width underline below follows the focus color, as in the other two
                    // components.
                    Spacer(modifier = Modifier.height(6.dp)) // 文本组件 与 下划线之间的间隔


                    // 下划线（自定义样式）
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(underlineHeight.dp)
                            .background(if (isFocused) focusedColor else unfocusedColor)
                    )
                }

            }
        )
    }

}
