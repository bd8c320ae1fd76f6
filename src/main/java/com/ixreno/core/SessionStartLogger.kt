/*
 * Starts a photo preview session and logs the outcome; a failure is logged as a warning and not
 * rethrown.
 */
package com.ixreno.core

import timber.log.Timber

class SessionStartLogger(private val session: PhotoPreviewSession) {
    suspend operator fun invoke() {
        session.startSession().onSuccess {
            Timber.d("[拍照预览] 设备发起预览已建立内部会话，等待0x0104业务判断")
        }.onFailure {
            Timber.w("[拍照预览] 设备发起预览建立内部会话失败: ${it.message}")
        }
    }
}
