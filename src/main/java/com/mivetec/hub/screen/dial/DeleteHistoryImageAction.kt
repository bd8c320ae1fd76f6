/*
 * A one-argument function object that hands the given history path, the shared image list, the
 * current selection and the context to deleteHistoryImage.
 */
package com.mivetec.hub.screen.dial

import android.content.Context

import androidx.compose.runtime.MutableState

internal class DeleteHistoryImageAction(
    private val selectedImages: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val currentImage: MutableState<String?>,
    private val context: Context
) : (String) -> Unit {
    override fun invoke(path: String) {
        deleteHistoryImage(selectedImages, currentImage, context, path)
    }
}
