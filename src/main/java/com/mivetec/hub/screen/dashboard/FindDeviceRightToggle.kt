/*
 * Flips the shared rightState flag, then passes FindAction.RIGHT with the flipped value to
 * onAction, so the callback sees the state after toggling.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.runtime.MutableState
import com.mivetec.core.message.FindAction

private class FindDeviceRightToggle(
    private val onAction: (FindAction, Boolean) -> Unit,
    private val rightState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        rightState.value = !rightState.value
        onAction(FindAction.RIGHT, rightState.value)
    }
}
