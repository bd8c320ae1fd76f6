/*
 * Flips a watch face's favorite status on the server and keeps the Compose loading and collected
 * flags in step, showing a toast when the server rejects the change.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mivetec.hub.network.Service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyFavoriteToggle(
    context: Context,
    canNot: String,
    favoriteLoadingState: MutableState<Boolean>,
    isCollectedState: MutableState<Boolean>,
    watchFaceId: String,
    projectCode: String?
) {
    favoriteLoadingState.value = true
    // This is computed before the request, so a false flag sends a favorite call and success then
    // sets the flag to true.
    val targetCollected = !isCollectedState.value
    val resp = withContext(Dispatchers.IO) {
        if (targetCollected) {
            Service.favoriteTheme(context, watchFaceId, projectCode!!)
        } else {
            Service.unfavoriteTheme(context, watchFaceId, projectCode!!)
        }
    }
    // This is cleared for any returned response, before the code is checked.
    favoriteLoadingState.value = false
    if (resp.code == 200) {
        isCollectedState.value = targetCollected
    } else {
        // A null or blank server message falls back to the caller's canNot text.
        val msg = resp.msg?.takeIf { it.isNotBlank() } ?: canNot
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
