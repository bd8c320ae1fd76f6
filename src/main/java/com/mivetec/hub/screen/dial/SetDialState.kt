/*
 * Models each stage of setting a dial. Downloading and Transmitting carry progress, Pending
 * carries the dial, and Failed carries a message.
 */
package com.mivetec.hub.screen.dial

import com.mivetec.hub.model.cloud.DialData

sealed class SetDialState {
    object Idle : SetDialState()
    data class Downloading(val data: DialData, val progress: Float) : SetDialState()
    data class Pending(val data: DialData) : SetDialState()
    data class Transmitting(val data: DialData, val progress: Float) : SetDialState()
    object Success : SetDialState()
    data class Failed(val msg: String) : SetDialState()

    /**
     * True only while downloading or transmitting; Pending does not count.
     */
    val isUpdating: Boolean get() = this is Transmitting || this is Downloading
    /**
     * True only for the two terminal states.
     */
    fun hasResult(): Boolean = this is Success || this is Failed
}
