/*
 * Builds a device popup inside a ConstraintLayout scope: a column showing the device name and
 * address, a preview, a connect button and a second navigation button, with a close button laid
 * over the column's top-right corner. BudsPopupContent remembers a tracker state, a conflated
 * channel and two state holders. On each composition it builds a new BudsPopupConstraintContent
 * and calls it through invoke. Inside invoke, the scope is reset and its refs are created before
 * any constrained child is emitted. After composition, a SideEffect offers Unit on the channel
 * when both start and end hold values.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.navigation.NavController

import com.mivetec.core.model.DeviceWrapper
import com.mivetec.hub.screen.HubPreview
import com.mivetec.hub.ui.theme.ExtendedTheme

import kotlinx.coroutines.channels.Channel

/**
 * 设备搜索结果弹窗的约束布局内容：展示 [DeviceWrapper] 的名称/地址、预览与连接入口。
 *
 * @param contentTracker 每次重组时写入，用于通知约束布局内容已变化
 * @param scope 约束布局作用域
 * @param channel 内容变化后的通知通道
 * @param start 通知前检查的状态
 * @param end 同上
 * @param onDismiss 关闭按钮回调
 * @param device 当前设备；为空时名称、地址等显示空串
 * @param onLogoView 传给 [HubPreview] 的预览回调
 * @param onConnect 连接按钮回调
 * @param connectEnabled 连接按钮是否可点
 * @param navController 卡片按钮点击时使用
 */
class BudsPopupConstraintContent(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Unit>,
    private val start: MutableState<*>,
    private val end: MutableState<*>,
    private val onDismiss: () -> Unit,
    private val device: DeviceWrapper?,
    private val onLogoView: (String) -> Unit,
    private val onConnect: () -> Unit,
    private val connectEnabled: Boolean,
    private val navController: NavController
) {
    @Composable
    operator fun invoke() {
        contentTracker.value = Unit
        // Clears references created in earlier passes so that createRefs below hands out the same
        // ids on every recomposition rather than adding more to the scope; it must run before
        // createRefs.
        scope.reset()

        // The two refs are destructured in order: the first constrains the main column, the second
        // the close button.
        val (contentCol, closeBtn) = scope.createRefs()
        IconButton(
            onClick = onDismiss,
            modifier = with(scope) {
                // Linking top and end to the column's own edges places the button over the
                // column's top-right corner; the column's constrainAs block below is empty and
                // exists only to give it the id linked against here.
                Modifier.constrainAs(closeBtn) {
                    top.linkTo(contentCol.top)
                    end.linkTo(contentCol.end)
                }
            },
            content = DeviceSearchPopupContent.closeIcon
        )

        Column(
            with(scope) { Modifier.constrainAs(contentCol) {} }.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The 34dp top padding moves the name down from the column's top edge, where the close
            // button is anchored.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 10.dp,
                        top = 34.dp,
                        end = 10.dp,
                        bottom = 0.dp
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Limited to one line with an ellipsis, so a long name never wraps; the address
                // below has no line limit.
                Text(
                    device?.deviceName ?: "",
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    device?.address ?: "",
                    color = ExtendedTheme.colors.tertiaryText,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                    fontWeight = FontWeight.Normal
                )
            }

            // fillMaxHeight(0.4f) takes 40% of the maximum height this row is offered; when the
            // incoming height is unbounded, the fraction has no effect.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 12.dp,
                        top = 10.dp,
                        end = 12.dp,
                        bottom = 12.dp
                    )
                    .fillMaxHeight(0.4f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The callback wrapper is remembered on onLogoView, so HubPreview receives the
                // same lambda until that callback changes. imageId.toString() is called on a
                // nullable value, so a missing device passes the text "null" here, while the other
                // three arguments fall back to empty strings.
                HubPreview(
                    device?.deviceType ?: "",
                    device?.dialId ?: "",
                    device?.imageId.toString(),
                    remember(onLogoView) { { id: String -> onLogoView(id) } }
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While connectEnabled is false the button is disabled, and taps do not reach
                // onConnect.
                Button(
                    onClick = onConnect,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = connectEnabled,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.secondaryContainer,
                    ),
                    content = DeviceSearchPopupContent.clickToConnectButtonText
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In the light theme the button gets a white container with a 1dp primary border;
                // in the dark theme it gets cardButtonDefault and no border.
                val isDark = ExtendedTheme.isDarkTheme()
                // This button opens the list of found devices (BINDING). The handler is kept across
                // recompositions until navController changes.
                Button(
                    onClick = remember<() -> Unit>(navController) { BudsBindingNavigation(navController) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    border = if (isDark) null else BorderStroke(
                        1.dp,
                        MaterialTheme.colorScheme.primary
                    ),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isDark) ExtendedTheme.colors.cardButtonDefault
                        else Color.White,
                        contentColor = MaterialTheme.colorScheme.secondaryContainer,
                    ),
                    content = DeviceSearchPopupContent.viewMoreButtonText
                )
            }
        }

        // 内容重组完成后通知约束布局
        val onContentChanged: () -> Unit = remember(scope, channel) {
            {
                // trySend does not suspend, so it can run outside a coroutine. With the CONFLATED
                // channel from BudsPopupContent, several sends before one receive leave a single
                // pending Unit. Because the lambda is remembered on scope and channel only, it
                // keeps reading start and end from the instance that existed when it was first
                // remembered.
                if (start.value != null && end.value != null) channel.trySend(Unit)
            }
        }
        // SideEffect runs after each composition that completes, so the check and the send happen
        // once per pass and never while composition is still in progress.
        SideEffect(onContentChanged)
    }
}

/**
 * 弹窗的约束布局内容：以当前作用域组合 [BudsPopupConstraintContent]。没有动画状态，start/end
 * 为空，所以不会发出变化通知。
 */
@Composable
internal fun ConstraintLayoutScope.BudsPopupContent(
    device: DeviceWrapper?,
    onDismiss: () -> Unit,
    onLogoView: (String) -> Unit,
    onConnect: () -> Unit,
    connectEnabled: Boolean,
    navController: NavController
) {
    // Each holder is remembered, so the same objects survive recomposition, even though the
    // content class is rebuilt every pass.
    val contentTracker = remember { mutableStateOf(Unit) }
    // CONFLATED keeps at most one unreceived Unit, replacing it rather than queuing more.
    val channel = remember { Channel<Unit>(Channel.CONFLATED) }
    val start = remember { mutableStateOf<Any?>(null) }
    val end = remember { mutableStateOf<Any?>(null) }
    // A new instance is built on each composition and invoked at once through operator invoke,
    // with this receiver passed as its ConstraintLayoutScope.
    BudsPopupConstraintContent(
        contentTracker, this, channel, start, end,
        onDismiss, device, onLogoView, onConnect, connectEnabled, navController
    )()
}
