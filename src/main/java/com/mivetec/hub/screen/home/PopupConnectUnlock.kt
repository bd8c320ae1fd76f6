/*
 * Waits 500 milliseconds, then sets the given lock state to false; cancelling the coroutine during
 * the wait leaves it true.
 */
package com.mivetec.hub.screen.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun unlockPopupConnectAfterDelay(popupConnectLocked: MutableState<Boolean>) {
    delay(500L)
    popupConnectLocked.value = false
}
