/*
 * Logs a dial transfer failure and moves the view model's set-dial state to Failed, using a
 * localized fallback text when the throwable has no message.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils

internal fun handleDownloadAndSetDialError(model: DialStoreViewModel, context: Context, e: Throwable) {
    AppLogUtils.e("SetDialFlow", "transmit exception: ${e.message}", e)
    model._setDialState.value = SetDialState.Failed(e.message ?: context.getString(R.string.dial_unknown_error))
}
