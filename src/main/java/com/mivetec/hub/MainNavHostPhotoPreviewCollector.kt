/*
 * Handles remote-camera photo preview requests by navigating and updating two Compose states
 * shared with the nav host. A config request is kept pending only while the lifecycle is at least
 * STARTED, and is rejected otherwise. A device-initiated request also opens the remote camera
 * route and sets the device flag. A device stop request pops that route only under the flag, then
 * clears both states.
 */
package com.mivetec.hub

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavHostController
import com.mivetec.core.model.PhotoPreviewConfigDecision
import com.mivetec.core.model.PhotoPreviewInitiator
import com.mivetec.core.model.PhotoPreviewRequest
import com.mivetec.hub.log.AppLogUtils
import kotlinx.coroutines.flow.FlowCollector

internal class MainNavHostPhotoPreviewCollector(
    private val navController: NavHostController,
    private val lifecycle: Lifecycle,
    private val pendingPhotoPreviewConfigRequest: MutableState<PhotoPreviewRequest.ConfigApprovalRequested?>,
    private val deviceInitiatedPhotoPreviewActive: MutableState<Boolean>,
) : FlowCollector<PhotoPreviewRequest> {
    override suspend fun emit(value: PhotoPreviewRequest) {
        when (value) {
            is PhotoPreviewRequest.ConfigApprovalRequested -> {
                // Checks only the top back stack entry, so a remote camera screen deeper in the
                // stack counts as not open.
                val routeOpen = navController.currentBackStackEntry?.destination?.route == MainRoute.REMOTE_CAMERA.name
                AppLogUtils.d(
                    "REMOTE_CAMERA",
                    "MainRoute photo preview config request initiator=${value.initiator} " +
                        "route=${navController.currentBackStackEntry?.destination?.route} " +
                        "open=$routeOpen requestedAt=${value.requestedAtMs}"
                )
                // STARTED also matches RESUMED, so a visible but unfocused app still accepts the
                // request.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    // Stored for any initiator; only device-initiated requests trigger the
                    // navigation below.
                    pendingPhotoPreviewConfigRequest.value = value
                    if (value.initiator == PhotoPreviewInitiator.DEVICE) {
                        deviceInitiatedPhotoPreviewActive.value = true
                        // Navigation is skipped when the route is already on top, and
                        // launchSingleTop also guards against a duplicate entry.
                        if (!routeOpen) {
                            navController.navigate(MainRoute.REMOTE_CAMERA.name) {
                                launchSingleTop = true
                            }
                        }
                    }
                } else {
                    AppLogUtils.d(
                        "REMOTE_CAMERA",
                        "reject photo preview config: app is not in foreground state=${lifecycle.currentState}"
                    )
                    // Answered at once with a Reject instead of being queued until the app returns
                    // to the foreground.
                    respondPhotoPreviewConfig(value, PhotoPreviewConfigDecision.Reject("app is not in foreground"))
                }
            }

            is PhotoPreviewRequest.DeviceStopRequested -> {
                AppLogUtils.d(
                    "REMOTE_CAMERA",
                    "device stop request active=${deviceInitiatedPhotoPreviewActive.value} " +
                        "route=${navController.currentBackStackEntry?.destination?.route}"
                )
                // Pops only when the device flag is set and the remote camera route is on top; in
                // every other case navigation is left alone.
                if (
                    deviceInitiatedPhotoPreviewActive.value &&
                    navController.currentBackStackEntry?.destination?.route == MainRoute.REMOTE_CAMERA.name
                ) {
                    navController.popBackStack()
                }
                // Both states are cleared even when nothing was popped, so a repeated stop request
                // pops nothing.
                pendingPhotoPreviewConfigRequest.value = null
                deviceInitiatedPhotoPreviewActive.value = false
            }
        }
    }
}
