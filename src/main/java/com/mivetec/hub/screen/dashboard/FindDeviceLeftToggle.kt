/*
 * Flips the shared leftState flag, then passes FindAction.LEFT with the flipped value to onAction,
 * so the callback sees the state after toggling.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.runtime.MutableState
import com.mivetec.core.message.FindAction

private class FindDeviceLeftToggle(
    private val onAction: (FindAction, Boolean) -> Unit,
    private val leftState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        leftState.value = !leftState.value
        onAction(FindAction.LEFT, leftState.value)
    }
}
