/*
 * Uploads the picked avatar bytes, reads the image URL from the reply, saves it to the user
 * profile, then updates the stored and shown avatar. Each step that yields nothing usable ends
 * with a failure toast, so the avatar state changes only after both requests return 200.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service

/**
 * 头像上传任务（上传请求、响应解析、本地状态更新）。
 *
 * @param context 上下文
 * @param toastOpFailed 失败提示前缀
 * @param toastOpSuccess 成功提示文本
 * @param avatarBinaryPayload 头像二进制状态
 * @param avatarUri 头像 URL 状态
 */
internal class AvatarUploadTask(
    private val context: Context,
    private val toastOpFailed: String,
    private val toastOpSuccess: String,
    private val avatarBinaryPayload: MutableState<AvatarBinaryPayload?>,
    private val avatarUri: MutableState<String>
) {
    /**
     * 执行上传任务。
     */
    suspend fun run() {
        val payload = avatarBinaryPayload.value
        // With no picked bytes, no request is sent and the toast shows only the failure prefix.
        if (payload == null) {
            Toast.makeText(context, toastOpFailed, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val result = Service.uploadImage(
                context,
                1,
                payload.fileName,
                payload.mimeType,
                payload.bytes
            )
            // Any code other than 200 stops here, with the server message appended to the prefix.
            if (result.code != 200) {
                Toast.makeText(context, "$toastOpFailed${result.msg}", Toast.LENGTH_SHORT).show()
                return
            }
            val uploadResp = try {
                // The reply data is turned back into JSON and parsed as UploadResp so url can be
                // read as a field; a parse error is logged and gives null.
                Gson().fromJson(Gson().toJson(result.data), UploadResp::class.java)
            } catch (e: Exception) {
                AppLogUtils.e("UmengOneClickManager", "│ ❌ 解析 UploadResp 失败", e)
                null
            }
            // A null reply, a null url and an empty url all become blank, so one check covers
            // them.
            val avatarUrl = uploadResp?.url.orEmpty()
            if (avatarUrl.isBlank()) {
                Toast.makeText(context, toastOpFailed, Toast.LENGTH_SHORT).show()
                return
            }

            // The patch body holds only the new URL, as {"avatar_url": <url>}.
            val patchBody = Gson().toJson(hashMapOf("avatar_url" to avatarUrl))
            val updateResult = Service.userUserProfileUpdate(context, patchBody)
            if (updateResult.code == 200) {
                UserStore.updateUserAvatarUrl(context, avatarUrl)
                avatarUri.value = avatarUrl
                Toast.makeText(context, toastOpSuccess, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "$toastOpFailed${updateResult.msg}", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Exceptions from either request are logged without a toast.
            AppLogUtils.e("UmengOneClickManager", "上传异常", e)
        }
    }
}
