/*
 * Runs one photo preview session against LeManager as a state machine, exposed through state and
 * eventFlow. Construction registers a relay as the manager's preview delegate and starts two
 * collectors: one reacts to the device's photoPreviewEnabled flag, and the other fails the session
 * when the connection drops. startSession moves to Starting and, unless the device initiated the
 * preview, asks the manager to start it first. advanceState then checks deviceEnabled,
 * configAcknowledged and streamPermitted in turn to pick the waiting state. readyDeferred
 * completes on reaching ReadyToStream, completes exceptionally in fail, and is cancelled by
 * closeSession.
 */
package com.ixreno.core

import com.mivetec.core.model.LeConnected
import com.mivetec.core.model.PhotoPreviewClosedException
import com.mivetec.core.model.PhotoPreviewConfig
import com.mivetec.core.model.PhotoPreviewDeviceRejectedException
import com.mivetec.core.model.PhotoPreviewEvent
import com.mivetec.core.model.PhotoPreviewInitiator
import com.mivetec.core.model.PhotoPreviewMode
import com.mivetec.core.model.PhotoPreviewNotConnectedException
import com.mivetec.core.model.PhotoPreviewSessionState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class PhotoPreviewSession(
    internal val manager: LeManager,
    val initiator: PhotoPreviewInitiator,
    val config: PhotoPreviewConfig?,
    val mode: PhotoPreviewMode
) {
    internal val scope: CoroutineScope = LeManager.scope
    /**
     * The extra buffer lets tryEmit succeed without suspending while up to 64 events wait for slow
     * collectors; beyond that, tryEmit returns false and the event is dropped.
     */
    internal val events = MutableSharedFlow<PhotoPreviewEvent>(extraBufferCapacity = 64)
    private val stateMutable = MutableStateFlow<PhotoPreviewSessionState>(PhotoPreviewSessionState.Idle)

    private val stateJob: Job
    private val eventJob: Job
    var previewJob: Job? = null

    @Volatile
    var disposed: Boolean = false

    @Volatile
    var configAcknowledged: Boolean = false

    @Volatile
    var streamPermitted: Boolean = false

    internal var readyDeferred = CompletableDeferred<Unit>()

    @Volatile
    var deviceEnabled: Boolean = manager.data.deviceState.value.photoPreviewEnabled

    val eventFlow: SharedFlow<PhotoPreviewEvent> = events.asSharedFlow()
    val state: StateFlow<PhotoPreviewSessionState> = stateMutable.asStateFlow()

    init {
        // Receives the device's photo preview callbacks for this session
        manager.setPhotoPreviewDelegate(PhotoPreviewEventRelay(this))
        stateJob = scope.launch {
            manager.data.deviceState.collect {
                val enabled = it.photoPreviewEnabled
                // A false value only counts as a disable when the device was previously enabled.
                if (enabled || deviceEnabled) onDeviceEnabledChanged(enabled)
            }
        }
        eventJob = scope.launch {
            manager.connectionFlow.collect { connection ->
                if (connection !is LeConnected && !disposed && state.value != PhotoPreviewSessionState.Idle) {
                    fail(PhotoPreviewNotConnectedException())
                }
            }
        }
    }

    fun onDeviceEnabledChanged(enabled: Boolean) {
        if (disposed) return
        deviceEnabled = enabled
        if (enabled) {
            advanceState()
            return
        }

        streamPermitted = false
        // A completed deferred cannot be reused, so a fresh one is created for a later re-enable;
        // one that is still pending is kept for its waiters.
        if (readyDeferred.isCompleted || readyDeferred.isCancelled) {
            readyDeferred = CompletableDeferred()
        }
        when (state.value) {
            PhotoPreviewSessionState.Starting,
            PhotoPreviewSessionState.WaitingForDeviceConfirmation,
            PhotoPreviewSessionState.WaitingForConfig,
            PhotoPreviewSessionState.WaitingForConfigApproval,
            PhotoPreviewSessionState.WaitingForStreamPermission -> {
                // In a session the app started, the device switching preview off before streaming
                // counts as a rejection; in a session the device started, the session just closes.
                if (initiator == PhotoPreviewInitiator.APP) {
                    fail(PhotoPreviewDeviceRejectedException())
                } else {
                    closeSession()
                }
            }

            PhotoPreviewSessionState.ReadyToStream,
            PhotoPreviewSessionState.Streaming,
            PhotoPreviewSessionState.Stopping -> closeSession()

            else -> Unit
        }
    }

    fun advanceState() {
        if (disposed || !deviceEnabled) return
        if (!configAcknowledged) {
            // Stays in WaitingForConfigApproval rather than stepping back to WaitingForConfig.
            if (state.value !is PhotoPreviewSessionState.WaitingForConfigApproval) {
                setState(PhotoPreviewSessionState.WaitingForConfig)
            }
            return
        }
        if (!streamPermitted) {
            setState(PhotoPreviewSessionState.WaitingForStreamPermission)
            return
        }
        // The ReadyToStream event is emitted only on entry, so repeated calls while ready or
        // streaming do not duplicate it.
        if (state.value !is PhotoPreviewSessionState.ReadyToStream && state.value !is PhotoPreviewSessionState.Streaming) {
            setState(PhotoPreviewSessionState.ReadyToStream)
            events.tryEmit(PhotoPreviewEvent.ReadyToStream(initiator))
        }
        if (!readyDeferred.isCompleted) {
            readyDeferred.complete(Unit)
        }
    }

    /**
     * Example: with the device enabled but streamPermitted still false, this reply moves the state
     * to WaitingForStreamPermission, not ReadyToStream.
     */
    fun acknowledgeConfig(config: PhotoPreviewConfig): Result<PhotoPreviewSession> {
        if (disposed) return Result.failure(PhotoPreviewClosedException())
        manager.acknowledgePhotoPreviewConfig()
        configAcknowledged = true
        Timber.d("[拍照预览] 业务接受0x0104配置，已回复0x8104 initiator=$initiator")
        events.tryEmit(PhotoPreviewEvent.ConfigApplied(config))
        advanceState()

        return Result.success(this)
    }

    /**
     * Returns success even when the session is already disposed and nothing is sent.
     */
    fun rejectConfig(reason: String): Result<Nothing?> {
        if (!disposed) {
            previewJob?.cancel()
            manager.rejectPhotoPreviewConfig()
            Timber.d("[拍照预览] 业务拒绝0x0104配置，已回复0x8104拒绝请求 reason=$reason")
            streamPermitted = false
            configAcknowledged = false
            fail(PhotoPreviewDeviceRejectedException())
        }
        return Result.success(null)
    }

    suspend fun startSession(): Result<Unit> {
        if (disposed) return Result.failure(PhotoPreviewClosedException())
        if (manager.connectionFlow.value !is LeConnected) {
            val exception = PhotoPreviewNotConnectedException()
            fail(exception)
            return Result.failure(exception)
        }
        setState(PhotoPreviewSessionState.Starting)
        // A device-started session sends no start request; it only refreshes deviceEnabled and
        // lets advanceState pick the waiting state.
        if (initiator == PhotoPreviewInitiator.DEVICE) {
            deviceEnabled = manager.data.deviceState.value.photoPreviewEnabled
            advanceState()
            return Result.success(Unit)
        }

        val startConfig = config
        if (startConfig == null) {
            val exception = IllegalStateException("photo preview start config is unavailable")
            fail(exception)
            return Result.failure(exception)
        }
        // The non-local return inside onFailure exits startSession and leaves the state at the
        // Error that fail set.
        manager.startPhotoPreview(mode, startConfig)
            .onFailure {
                fail(it)
                return Result.failure(it)
            }
        setState(PhotoPreviewSessionState.WaitingForDeviceConfirmation)

        deviceEnabled = manager.data.deviceState.value.photoPreviewEnabled

        advanceState()

        return Result.success(Unit)
    }

    /**
     * Terminal step. After disposed is set, onDeviceEnabledChanged, advanceState,
     * acknowledgeConfig, rejectConfig and startSession return early, and both collectors, any
     * preview job and readyDeferred are cancelled.
     */
    fun closeSession() {
        Timber.d("[拍照预览] 设备关闭预览 session reason=device preview state disabled")
        streamPermitted = false
        deviceEnabled = false
        setState(PhotoPreviewSessionState.Closed)
        disposed = true
        stateJob.cancel()
        eventJob.cancel()
        previewJob?.cancel()
        readyDeferred.cancel()
    }

    /**
     * Does not set disposed or cancel the collectors, so the session still reacts to later device
     * or connection changes.
     */
    fun fail(e: Throwable) {
        setState(PhotoPreviewSessionState.Error(e))
        events.tryEmit(PhotoPreviewEvent.Error(e))
        if (!readyDeferred.isCompleted) {
            readyDeferred.completeExceptionally(e)
        }
    }

    /**
     * Each state change is also emitted as a StateChanged event on eventFlow.
     */
    internal fun setState(state: PhotoPreviewSessionState) {
        stateMutable.value = state
        events.tryEmit(PhotoPreviewEvent.StateChanged(state))
    }
}
