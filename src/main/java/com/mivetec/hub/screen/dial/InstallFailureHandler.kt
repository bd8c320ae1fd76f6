/*
 * Handles a failed dial install in the shape of a Flow.catch action, with the collector left
 * unused. Both branches clear the installing flag, progress and job so the screen goes idle. They
 * differ only in logging and in the toast they show. The success branch is chosen from the
 * throwable and the last progress value.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class InstallFailureHandler(
    private val context: Context,
    private val installProgress: MutableState<Float?>,
    private val isInstalling: MutableState<Boolean>,
    private val installJob: MutableState<Job?>
) {
    suspend operator fun invoke(collector: FlowCollector<Float>, t: Throwable) {
        // This is read before either reset clears the progress, because the check below needs the
        // value from just before the failure.
        val lastProgress = installProgress.value
        // A parameter error reported after the whole dial was transferred still counts as success.
        if (isCustomDialTransferredParamError(t, lastProgress)) {
            isInstalling.value = false
            installProgress.value = null
            installJob.value = null
            AppLogUtils.d("CustomDial", "ignore PARAM_ERR after full transfer")
            Toast.makeText(context, context.getString(R.string.ai_set_success), Toast.LENGTH_SHORT)
                .show()
            return
        }
        // This is the same reset as the early branch, so a real failure also leaves no stale job
        // or progress bar behind.
        isInstalling.value = false
        installProgress.value = null
        installJob.value = null
        // The toast text is derived from the throwable.
        val msg = customDialInstallErrorMessage(t)
        AppLogUtils.e("CustomDial", "install custom dial failed", t)
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
