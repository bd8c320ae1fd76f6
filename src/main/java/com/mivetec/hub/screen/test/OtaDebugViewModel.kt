/*
 * Reads a picked file from a content Uri and sends its bytes to LeManager as an OTA start message.
 * testDial runs on the IO dispatcher in viewModelScope, so it stops when the ViewModel is cleared,
 * and it returns the Job for the caller.
 */
package com.mivetec.hub.screen.test

import android.content.Context
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixreno.core.LeManager
import com.mivetec.core.message.StartOtaMessage
import com.mivetec.core.message.UpgradeFileType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch

class OtaDebugViewModel : ViewModel() {

    fun testDial(context: Context, uri: Uri, type: UpgradeFileType): Job = viewModelScope.launch(Dispatchers.IO) {
        // If the Uri cannot be read, the coroutine ends silently and no update is requested.
        val fileData = uriToByteArray(context, uri) ?: return@launch

        val data = StartOtaMessage(0, type, fileData)
        // The catch keeps an upstream failure from propagating out of collect and failing the
        // launched coroutine.
        LeManager.requestUpdate(data)
            .catch {
                // Update errors are ignored
            }
            .collect {
                // Progress values are ignored
            }
    }

    fun uriToByteArray(context: Context, uri: Uri): ByteArray? {
        return try {
            // openInputStream can return null, and null is then returned; use closes the stream
            // even when readBytes throws.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                inputStream.readBytes()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
