/*
 * Compose disposal result that unregisters the WeChat and QQ auth broadcast receivers held in
 * shared Ref holders when the effect leaves composition.
 */
package com.mivetec.hub.screen.login

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.utils.QQAuthReceiver
import com.mivetec.hub.utils.WeChatAuthReceiver
import kotlin.jvm.internal.Ref

class ReceiverDisposeEffect(
    private val receiverRef: Ref.ObjectRef<WeChatAuthReceiver?>,
    private val receiverRefQ: Ref.ObjectRef<QQAuthReceiver?>,
    private val appContext: Context
) : DisposableEffectResult {
    override fun dispose() {
        AppLogUtils.d("WEICHAT_AUTHX", "LoginByAccount receiver effect dispose hasWechat=${receiverRef.element != null} hasQq=${receiverRefQ.element != null}")
        // Each receiver is unregistered only if its Ref is set, and any Throwable is swallowed, so
        // if the first unregister throws, the second is skipped.
        try {
            receiverRef.element?.let { appContext.unregisterReceiver(it) }
            receiverRefQ.element?.let { appContext.unregisterReceiver(it) }
        } catch (_: Throwable) {}
    }
}
