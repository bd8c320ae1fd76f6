/*
 * A one-argument function object that makes the given history path current through
 * selectHistoryImage.
 */
package com.mivetec.hub.screen.dial

import androidx.compose.runtime.MutableState

internal class SelectHistoryImageAction(
    private val currentImage: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(path: String) {
        selectHistoryImage(currentImage, path)
    }
}
