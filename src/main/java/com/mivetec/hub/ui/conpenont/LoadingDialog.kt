/*
 * Supplies Compose loading indicators and confirm/cancel dialogs. LoadingDialog and
 * ConditionalLoading draw inline in the caller's layout, while the others open a Dialog window.
 * Apart from one remembered flag in ConditionalLoading, the functions keep no state: callers
 * control visibility through isLoading or by leaving the call out, and they receive dismiss,
 * click, confirm and cancel events as lambdas. Blank text arguments fall back to string resources.
 * LoadingDialogColumn has three overloads, chosen by their lambda parameters: a spinner with a
 * dismiss callback, a text confirm dialog, and a dialog that hosts caller-supplied content.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.LocalExtendedColors

/**
 * 加载对话框组件
 *
 * 用于在数据加载时显示加载指示器。
 */
@Composable
fun LoadingDialog() {
    // The box fills all the space its parent offers and centres the default-size spinner in it, so
    // the parent's bounds decide where the spinner appears.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}


/**
 * 可配置的加载对话框
 *
 * @param msg 加载提示信息，默认为空字符串
 */
@Composable
fun ConditionalLoading(msg: String = "") {

    // The remembered flag survives recomposition and starts true, so the first composition shows
    // the spinner row.
    val loadingVisible = remember { mutableStateOf(true) }
    // isBlank also treats whitespace as empty, so msg = "   " shows the loading resource string,
    // just as "" does.
    val loadMsg =  if (msg.isBlank()) stringResource(id = R.string.loading) else msg

    Surface(
        modifier = Modifier.fillMaxWidth(0.9f),
    ) {
        // Widths nest: the box takes 0.8 of the Surface, which takes 0.9 of its parent. On a 400
        // dp parent the Surface is 360 dp and the box 288 dp. Because graphicsLayer comes first,
        // the 0.92 alpha also applies to the black background and the white text drawn after it.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .graphicsLayer(alpha = 0.92f)
                .background(Color.Black)
                .clip(RoundedCornerShape(16.dp))
                .wrapContentHeight(),
            contentAlignment = Alignment.Center
        ) {
            if (loadingVisible.value) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                    )
                    Text(
                        text = loadMsg,
                        color = Color.White,
                        fontSize = 24.sp,
                    )
                }
            } else {
                // This branch uses the default text style and no size or colour override, unlike
                // the white 24 sp text in the spinner row.
                Text(text = loadMsg )
            }
        }
    }
}
/**
 * 加载对话框组件
 *
 * 用于在数据加载时显示加载指示器。
 * @param onDismissRequest 对话框关闭时的回调
 */
@Composable
fun LoadingDialogColumn(
    onDismissRequest: () -> Unit,
    isLoading : Boolean = true
) {
    // When isLoading is false, nothing is composed and any open Dialog window is removed. Back or
    // an outside tap only invokes onDismissRequest, so the dialog stays until the caller passes
    // false.
    if (isLoading) {
        Dialog(
            onDismissRequest = onDismissRequest
        ) {
            // The indicator gets the dialog's full width and is white whenever the system is in
            // dark theme, whatever the app theme says.
            CircularProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth(),
                color = if (isSystemInDarkTheme()) Color.White else MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * 横向加载对话框组件
 *
 * 用于在数据加载时显示加载指示器，支持点击事件和当前加载内容显示。
 * @param onDismissRequest 对话框关闭时的回调
 * @param onContentClick 点击事件回调
 * @param isLoading 是否显示加载对话框
 * @param content 当前加载内容
 */
@Composable
fun LoadingDialogRow(
    onDismissRequest: () -> Unit,
    onContentClick: () -> Unit,
    isLoading: Boolean = true,
    content: String = ""
) {
    // The fallback string is resolved before the isLoading check, so a blank or whitespace content
    // shows the ellipsis resource.
    val currentContent = if (content.isBlank()) stringResource(id = R.string.loading_ellipsis) else content
    if (isLoading) {
        Dialog(
            onDismissRequest = onDismissRequest
        ) {
            // Draw a rectangle shape with rounded corners inside the dialog
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp)
                    .size(120.dp),
                shape = MaterialTheme.shapes.medium,
                color = LocalExtendedColors.current.myCardBackground
            ) {
                // The click target covers the whole card. onContentClick does not close the
                // dialog, and visibility still follows isLoading.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable { onContentClick() } // 点击事件
                    ,
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(40.dp),
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    Text(
                        text = currentContent, // 当前加载内容
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 18.sp,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}


@Composable
fun ButtonDefaultColors(): ButtonColors {
    return ButtonColors(
        containerColor = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.primary,
        disabledContainerColor = MaterialTheme.colorScheme.primary,  // 禁用时背景颜色
        disabledContentColor =  MaterialTheme.colorScheme.primary     // 禁用时文本（内容）颜色
    )
}

/**
 * 列布局对话框组件
 *
 * 使用列布局的对话框组件，支持成功和取消操作的回调，
 * 以及自定义标题、内容和按钮文本。
 *
 * @param onSuccess 成功操作回调函数
 * @param onCancel 取消操作回调函数
 * @param title 对话框标题，默认为空字符串
 * @param content 对话框内容，默认为空字符串
 * @param okText 确认按钮文本，默认为空字符串
 * @param cancelText 取消按钮文本，默认为空字符串
 */
@Composable
fun LoadingDialogColumn(
    onSuccess: () -> Unit,
    onCancel: () -> Unit,
    title: String = "",
    content: String = "",
    okText: String = "",
    cancelText: String = ""
) {
    // Blank okText or cancelText falls back to the agree and cancel resources, whereas a blank
    // title or content is drawn as empty text.
    val currentOkText = if (okText.isBlank()) stringResource(id = R.string.agree) else okText
    val currentCancelText = if (cancelText.isBlank()) stringResource(id = R.string.cancel) else cancelText
    // A tap outside or the back button calls the same onCancel as the cancel button, so callers
    // cannot tell the two apart.
    Dialog(
        onDismissRequest = onCancel
    ) {
        // Draw a rectangle shape with rounded corners inside the dialog
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            shape = MaterialTheme.shapes.medium,
            color = Color(55,57,73,255)
        ) {
            // Title, content and buttons stack with no spacing between them, and each is
            // horizontally centred in the padded column.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,


            )
            {
                // Text uses the theme's background colour so that it contrasts with the fixed
                // surface colour set above rather than with the theme's surface.
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.background,
                    fontSize = 18.sp
                )
                Text(
                    text = content,
                    color = MaterialTheme.colorScheme.background,
                    fontSize = 16.sp
                )
                // The confirm button keeps the default Material button colours, while the cancel
                // button below takes ButtonDefaultColors.
                Button(
                    onClick = onSuccess,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(text = currentOkText,color = MaterialTheme.colorScheme.background, fontSize = 18.sp)
                }
                Button(
                    onClick = onCancel,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaultColors()
                ) {
                    Text(text = currentCancelText,color = MaterialTheme.colorScheme.background,  fontSize = 18.sp)
                }
            }
        }
    }
}

/**
 * 列布局对话框组件（自定义内容）
 *
 * 使用列布局的对话框组件，支持成功和取消操作的回调，
 * 以及自定义标题、内容和按钮文本，支持传入自定义内容 Composable。
 *
 * @param onSuccess 成功操作回调函数
 * @param onCancel 取消操作回调函数
 * @param title 对话框标题，默认为空字符串
 * @param okText 确认按钮文本，默认为空字符串
 * @param cancelText 取消按钮文本，默认为空字符串
 * @param content 自定义内容 Composable 函数
 */
@Composable
fun LoadingDialogColumn(
    onSuccess: () -> Unit,
    onCancel: () -> Unit,
    title: String = "",
    okText: String = "",
    cancelText: String = "",
    content: @Composable ColumnScope.() -> Unit
) {
    // As in the text overload, dismissing outside or with back calls onCancel. A trailing lambda
    // argument selects this overload over the String one.
    Dialog(
        onDismissRequest = onCancel
    ) {
        // Draw a rectangle shape with rounded corners inside the dialog
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .size(120.dp),
            shape = MaterialTheme.shapes.medium,
            color = Color(55,57,73,255)
        ) {
            // Surface's size(120.dp) sits inside the fixed width that fillMaxWidth sets, so the
            // card is the dialog width less 24 dp a side and 120 dp tall. The caller's content is
            // laid out in that fixed area, starting at the left edge.
            Column(
                modifier = Modifier
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                content()
            }
        }
    }
}
