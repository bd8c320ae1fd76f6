/*
 * Ticks a Compose state down once per second until it reaches zero; a start at or below zero
 * returns at once.
 */
package com.mivetec.hub.screen.user

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun runResendCountdown(resendSec: MutableState<Int>) {
    while (resendSec.value > 0) {
        delay(1000L)
        resendSec.value = resendSec.value - 1
    }
}
