/*
 * Finishes a dial install in the shape of a Flow.onCompletion action. It resets the installing
 * flag, progress and job and shows the success toast only when completion carries no throwable.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.mivetec.hub.R

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class InstallSuccessHandler(
    private val context: Context,
    private val isInstalling: MutableState<Boolean>,
    private val installProgress: MutableState<Float?>,
    private val installJob: MutableState<Job?>
) {
    suspend operator fun invoke(collector: FlowCollector<Float>, t: Throwable?) {
        // A non-null throwable means the flow failed or was cancelled, and this handler then does
        // nothing.
        if (t == null) {
            isInstalling.value = false
            installProgress.value = null
            installJob.value = null
            Toast.makeText(context, context.getString(R.string.ai_set_success), Toast.LENGTH_SHORT)
                .show()
        }
    }
}
