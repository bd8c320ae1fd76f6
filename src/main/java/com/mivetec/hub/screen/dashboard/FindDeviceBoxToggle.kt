/*
 * Flips the shared boxState flag, then passes FindAction.BOX with the flipped value to onAction,
 * so the callback sees the state after toggling.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.runtime.MutableState
import com.mivetec.core.message.FindAction

private class FindDeviceBoxToggle(
    private val onAction: (FindAction, Boolean) -> Unit,
    private val boxState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        boxState.value = !boxState.value
        onAction(FindAction.BOX, boxState.value)
    }
}
