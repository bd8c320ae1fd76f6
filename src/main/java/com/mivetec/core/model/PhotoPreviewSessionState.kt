/*
 * Represents a photo preview session's state as a sealed set of singleton states plus one Error
 * state, so a `when` over it can be exhaustive without an else branch.
 */
package com.mivetec.core.model

sealed class PhotoPreviewSessionState {
    data object Idle : PhotoPreviewSessionState()

    data object Starting : PhotoPreviewSessionState()

    data object WaitingForDeviceConfirmation : PhotoPreviewSessionState()

    data object WaitingForConfig : PhotoPreviewSessionState()

    data object WaitingForConfigApproval : PhotoPreviewSessionState()

    data object WaitingForStreamPermission : PhotoPreviewSessionState()

    data object ReadyToStream : PhotoPreviewSessionState()

    data object Streaming : PhotoPreviewSessionState()

    data object Stopping : PhotoPreviewSessionState()

    data object Closed : PhotoPreviewSessionState()

    /**
     * Error is the only state that carries data, so two errors are equal only when their
     * throwables are equal.
     */
    data class Error(
        val throwable: Throwable
    ) : PhotoPreviewSessionState()
}
