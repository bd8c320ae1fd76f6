/*
 * Wraps the dial install call as a no-argument function object, so a UI callback can start
 * installCustomDial with the captured context, scope and shared state holders.
 */
package com.mivetec.hub.screen.dial

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class CustomDialInstallAction(
    private val context: Context,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val currentImage: MutableState<String?>,
    private val isInstalling: MutableState<Boolean>,
    private val dialScreenSize: CustomDialScreenSize,
    private val installProgress: MutableState<Float?>,
    private val installJob: MutableState<Job?>
) : () -> Unit {
    override fun invoke() {
        // The same MutableState instances are passed on every call, so whatever is written into
        // them reaches every composable that reads them.
        installCustomDial(
            context = context,
            scope = coroutineScope,
            selectedImage = currentImage,
            isInstalling = isInstalling,
            screenSize = dialScreenSize,
            installProgress = installProgress,
            installJob = installJob
        )
    }
}
