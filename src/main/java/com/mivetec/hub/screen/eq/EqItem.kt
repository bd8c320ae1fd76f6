/*
 * A band label plus Compose-observed progress, starting at 50.
 */
package com.mivetec.hub.screen.eq

import androidx.compose.runtime.mutableFloatStateOf

data class EqItem(val key: String) {
    var progress  = mutableFloatStateOf(50f)
}
