/*
 * Asks LeManager to switch the lens. Success is only logged. A failure is logged and shown as a
 * short toast with the error's localized message, which needs the caller on a Looper thread.
 */
package com.mivetec.hub.screen.dashboard

import android.content.Context
import android.widget.Toast
import com.ixreno.core.LeManager
import com.mivetec.core.model.PhotoPreviewLensAction
import com.mivetec.hub.log.AppLogUtils

internal suspend fun switchCamera(context: Context) {
    LeManager.rotateLens(PhotoPreviewLensAction.SWITCH_CAMERA)
        .onSuccess {
            AppLogUtils.d("REMOTE_CAMERA", "switch camera success")
        }
        .onFailure { error ->
            AppLogUtils.e("REMOTE_CAMERA", "switch camera failed", error)
            Toast.makeText(context, "切换镜头失败: ${error.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
}
