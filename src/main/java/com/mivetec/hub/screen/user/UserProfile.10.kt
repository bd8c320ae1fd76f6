package com.mivetec.hub.screen.user

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.navigation.NavController
import com.mivetec.hub.model.User
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun confirmBirthday(
    scope: CoroutineScope,
    birthday: MutableState<LocalDate>,
    context: Context,
    sp: SharedPreferences,
    token: String,
    navController: NavController,
    uid: String,
    user: MutableState<User>,
    formatter: DateTimeFormatter,
    saving: MutableState<Boolean>,
) {
    // Selected date at local midnight, as epoch milliseconds
    val selectedMillis = birthday.value
        .atStartOfDay(ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
    // The date is read before launching, so a later change to birthday does not alter what is
    // saved.
    scope.launch {
        saveBirthday(
            millis = selectedMillis,
            context = context,
            prefs = sp,
            toastOpSuccess3 = uid,
            navController = navController,
            toastOpFailed3 = token,
            saving = saving,
            selectedLocalDate = birthday,
            displayFormatter = formatter,
        )
    }
}


@Composable
fun MaskedImage(imgId: Int) {
    val image = painterResource(id = imgId)
    Box(
        modifier = Modifier
            .drawBehind {
                // 绘制圆形
                drawCircle(
                    color = Color.White, // 圆形颜色
                    radius = size.minDimension / 2 // 半径为较小尺寸的一半
                )
                // Drawn after the circle, so this translucent black tint covers the circle as well
                // as the whole box.
                drawRect(
                    color = Color(0x1e000000),
                    size = size
                )
            },
        contentAlignment = Alignment.TopStart // 图片对齐方式
    ) {
        Image(painter = image, contentDescription = null)
    }
}

internal fun readAvatarBinaryPayload(context: Context, uri: Uri): AvatarBinaryPayload? {
    val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
    // Chosen by substring match, so "image/png" gives png; any other type, even a non-JPEG one,
    // gets jpg while mimeType keeps the real value.
    val ext = when {
        mimeType.contains("png") -> "png"
        mimeType.contains("webp") -> "webp"
        else -> "jpg"
    }
    // A random UUID gives each upload a distinct name.
    val fileName = "avatar_${UUID.randomUUID()}.$ext"
    // Returns null when the resolver gives no stream; use() closes the stream, and the whole image
    // is read into memory.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    return AvatarBinaryPayload(
        fileName = fileName,
        mimeType = mimeType,
        bytes = bytes,
    )
}

fun buildAvatarFormDataMap(payload: AvatarBinaryPayload?): Map<String, Any?>? {
    if (payload == null) return null
    return mapOf(
        "field" to "avatar",
        "fileName" to payload.fileName,
        "mimeType" to payload.mimeType,
        "bytes" to payload.bytes,
    )
}
