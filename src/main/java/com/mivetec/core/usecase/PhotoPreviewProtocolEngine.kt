package com.mivetec.core.usecase

import com.ixreno.core.CompletePackage
import com.mivetec.core.model.LeCommand
import com.mivetec.core.model.PhotoPreviewConfig
import com.mivetec.core.model.PhotoPreviewDataFormat
import com.mivetec.core.model.PhotoPreviewDelegate
import com.mivetec.core.model.PhotoPreviewLensAction
import com.mivetec.core.model.PhotoPreviewLensActionRequest
import com.mivetec.core.model.PhotoPreviewMode
import com.mivetec.core.model.PhotoPreviewState
import com.mivetec.core.utils.ByteUtils
import com.mivetec.core.message.BaseMessage
import com.mivetec.core.message.PhotoPreviewConfigureMessage
import com.mivetec.core.message.PhotoPreviewControlMessage
import com.mivetec.core.message.PhotoPreviewLensActionMessage

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import timber.log.Timber

class PhotoPreviewProtocolEngine(
    private val sendMessage: suspend (BaseMessage<Unit>) -> Result<Unit>,
    private val sendResponse: (LeCommand) -> Unit,
    private val onDevicePreviewEnabledChanged: (Boolean) -> Unit = {},
) {

    private val stateFlow = MutableStateFlow(PhotoPreviewState.IDLE)
    private val lock = Any()
    private val responseBuffer = ByteArrayOutputStream()
    private val logTag = "[拍照预览]"
    private var pendingCapture: CompletableDeferred<ByteArray>? = null

    @Volatile
    private var delegate: PhotoPreviewDelegate? = null

    private var config: PhotoPreviewConfig? = null

    @Volatile
    private var lastConfigTimeMs: Long = 0L

    @Volatile
    private var lastDeviceStateTimeMs: Long = 0L

    fun acknowledgeConfig() {
        // Status 0x00 accepts the device's config notification. rejectConfig sends 0x02 instead.
        sendAck(0x0104, 0x00)
    }

    fun handleIncomingPacket(pkt: CompletePackage): Boolean {
        val code = pkt.code.toInt() and 0xFFFF
        return when (code) {
            0x0104 -> {
                Timber.d("$logTag 收到配置通知 0x0104 len=${pkt.bytes.size}")
                val parsed = runCatching {
                    // Any read past the end throws inside runCatching, so a malformed packet
                    // returns false and leaves the stored config untouched.
                    val buffer = ByteBuffer.wrap(pkt.bytes).order(ByteOrder.LITTLE_ENDIAN)
                    var packetIntervalMs = 0
                    var width = 0
                    var height = 0
                    var cornerRadius = 0
                    var rotationAngleTenths = 0
                    var dataFormat = PhotoPreviewDataFormat.JPEG
                    var maxCompressedSize = 0L

                    fun readTlvShort(length: Int): Int {
                        // A field shorter than two bytes is skipped and reads as 0, so the cursor
                        // stays aligned with the next TLV.
                        if (length < 2) {
                            val skip = length.coerceAtLeast(0)
                            if (skip > 0) {
                                buffer.position(buffer.position() + skip)
                            }
                            return 0
                        }
                        val first = buffer.get().toInt() and 0xFF
                        val second = buffer.get().toInt() and 0xFF
                        val little = first or (second shl 8)
                        val big = second or (first shl 8)
                        // 优先小端；小端超过4096而大端不超过时改用大端
                        val value = if (little > 4096 && big <= 4096) big else little
                        // Extra bytes past the first two are skipped so the next type byte is read
                        // at the right offset.
                        if (length > 2) {
                            buffer.position(buffer.position() + (length - 2))
                        }
                        return value
                    }

                    // The loop stops at fewer than two bytes left or at a length larger than what
                    // remains. Fields not seen keep their defaults: 0, or JPEG for the format.
                    while (buffer.remaining() >= 2) {
                        val type = buffer.get().toInt() and 0xFF
                        val length = buffer.get().toInt() and 0xFF
                        if (buffer.remaining() < length) {
                            break
                        }
                        when (type) {
                            0x01 -> packetIntervalMs = readTlvShort(length)
                            0x02 -> width = readTlvShort(length)
                            0x03 -> height = readTlvShort(length)
                            0x04 -> cornerRadius = readTlvShort(length)
                            0x05 -> rotationAngleTenths = readTlvShort(length)
                            0x06 -> {
                                val value = if (length >= 1) {
                                    val raw = buffer.get().toInt() and 0xFF
                                    if (length > 1) {
                                        buffer.position(buffer.position() + (length - 1))
                                    }
                                    raw
                                } else {
                                    0
                                }
                                // An unknown or missing format code falls back to JPEG instead of
                                // failing the parse.
                                dataFormat = PhotoPreviewDataFormat.fromValue(value) ?: PhotoPreviewDataFormat.JPEG
                            }
                            0x07 -> {
                                if (length >= 4) {
                                    // The mask reads the four bytes as unsigned, so 0xFFFFFFFF
                                    // becomes 4294967295, not -1.
                                    maxCompressedSize = buffer.int.toLong() and 0xFFFFFFFFL
                                    if (length > 4) {
                                        buffer.position(buffer.position() + (length - 4))
                                    }
                                } else {
                                    if (length > 0) {
                                        buffer.position(buffer.position() + length)
                                    }
                                    maxCompressedSize = 0L
                                }
                            }
                            else -> {
                                if (length > 0) {
                                    buffer.position(buffer.position() + length)
                                }
                            }
                        }
                    }
                    PhotoPreviewConfig(
                        packetIntervalMs = packetIntervalMs,
                        width = width,
                        height = height,
                        cornerRadius = cornerRadius,
                        rotationAngleTenths = rotationAngleTenths,
                        dataFormat = dataFormat,
                        maxCompressedSize = maxCompressedSize
                    )
                }.onFailure { error ->
                    Timber.w(error, "parse photo preview config failed")
                }.getOrNull()

                if (parsed != null) {
                    config = parsed
                    // This timestamp lets configure treat a timed-out send as success within 6 s.
                    // It stays 0 until the first notification, so that fallback cannot apply
                    // before then.
                    lastConfigTimeMs = System.currentTimeMillis()
                    delegate?.onPhotoPreviewConfigNotified(parsed)
                    true
                } else {
                    false
                }
            }
            0x0105 -> {
                val enabled = run {
                    val bytes = pkt.bytes
                    // The TLV form is type 0x01 with length at least 1, and its value byte
                    // decides. Otherwise the last byte decides, and an empty payload counts as
                    // enabled.
                    if (bytes.size >= 3 && (bytes[0].toInt() and 0xFF) == 0x01 && (bytes[1].toInt() and 0xFF) >= 1) {
                        (bytes[2].toInt() and 0xFF) != 0
                    } else {
                        bytes.lastOrNull()?.let { status ->
                            (status.toInt() and 0xFF) != 0
                        } ?: true
                    }
                }
                Timber.d("$logTag 收到传输授权 0x0105 enabled=$enabled len=${pkt.bytes.size}")
                // A disable is recorded so that stopPreview can accept a timed-out stop as already
                // done.
                if (!enabled) {
                    lastDeviceStateTimeMs = System.currentTimeMillis()
                }
                // STREAMING is reached only here, from a device grant. startPreview leaves the
                // state at STARTING.
                updateState(if (enabled) PhotoPreviewState.STREAMING else PhotoPreviewState.IDLE)
                delegate?.onPhotoPreviewStreamPermissionChanged(enabled)
                sendAck(0x0105, 0x00)
                true
            }
            0x0021 -> {
                Timber.d("$logTag 收到镜头动作请求 0x0021 len=${pkt.bytes.size}")
                val data = pkt.bytes
                val request = (if (data.size >= 2) {
                    val type = data[0].toInt() and 0xFF
                    val length = data[1].toInt() and 0xFF
                    // The declared length must fit in the packet, so data[2] exists whenever
                    // length is at least 1.
                    if (data.size >= 2 + length) {
                        when (type) {
                            0x0A -> PhotoPreviewLensActionRequest(
                                action = PhotoPreviewLensAction.CAPTURE,
                                countdownSeconds = if (length >= 1) data[2].toInt() and 0xFF else null
                            )
                            0x09 -> PhotoPreviewLensActionRequest(action = PhotoPreviewLensAction.SWITCH_CAMERA)
                            else -> null
                        }
                    } else {
                        null
                    }
                } else {
                    // Unknown or short requests return false without an ACK, leaving the packet to
                    // other handlers.
                    null
                }) ?: return false
                delegate?.onPhotoPreviewLensActionRequested(request)
                sendAck(0x0021, 0x00)
                true
            }
            0x0010 -> {
                // Only this exact 4-byte shape belongs to preview. Any other 0x0010 packet returns
                // false so the device status handler can take it.
                val isPhotoPreviewStatus = pkt.bytes.let { bytes ->
                    bytes.size == 4 &&
                        (bytes[0].toInt() and 0xFF) == 0x01 &&
                        (bytes[1].toInt() and 0xFF) == 0x02 &&
                        (bytes[2].toInt() and 0xFF) in 0..2 &&
                        (bytes[3].toInt() and 0xFF) in 0..1
                }
                if (!isPhotoPreviewStatus) {
                    Timber.d("$logTag 收到设备状态0x0010(非预览TLV) len=${pkt.bytes.size}，交由状态模块处理")
                    return false
                }
                val status = pkt.bytes[3]
                Timber.d("$logTag 收到预览控制状态 0x0010 len=${pkt.bytes.size}")
                if (ByteUtils.parseStatus(status) == 0x00) {
                    lastDeviceStateTimeMs = System.currentTimeMillis()
                }
                sendAck(0x0010, 0x00)
                true
            }
            else -> false
        }
    }

    private fun sendAck(code: Int, status: Byte) {
        // The reply code is the request code with the high bit set. 0x0104 becomes 0x8104, which
        // as a Short is -32508.
        val ackCode = code or 0x8000
        Timber.d("$logTag 发送ACK code=0x${ackCode.toString(16)} status=${ByteUtils.parseStatus(status)}")
        sendResponse(LeCommand(ackCode.toShort(), value = byteArrayOf(status)))
    }

    private fun updateState(state: PhotoPreviewState) {
        // The delegate is notified only on a real change, so repeated grants do not fire duplicate
        // callbacks.
        if (stateFlow.value != state) {
            stateFlow.value = state
            delegate?.onPhotoPreviewStateChanged(state)
        }
    }

    suspend fun capturePhoto(waitTimeoutMs: Long = 10_000L): Result<ByteArray> {
        Timber.d("$logTag 请求拍照 timeout=${waitTimeoutMs}ms")
        val deferred = CompletableDeferred<ByteArray>()
        synchronized(lock) {
            // Only one capture can wait at a time. A new request cancels the earlier waiter.
            pendingCapture?.cancel()
            pendingCapture = deferred
        }
        val sendResult = sendMessage(PhotoPreviewLensActionMessage(PhotoPreviewLensAction.CAPTURE))
        if (sendResult.isFailure) {
            synchronized(lock) { pendingCapture = null }
            Timber.w("$logTag 拍照命令发送失败: ${sendResult.exceptionOrNull()?.message}")
            return Result.failure(sendResult.exceptionOrNull() ?: IllegalStateException("capture failed"))
        }
        return runCatching {
            // On timeout, TimeoutCancellationException is caught by runCatching and returned as a
            // failure.
            withTimeout(waitTimeoutMs) {
                deferred.await()
            }
        }.onFailure {
            Timber.w("$logTag 拍照等待失败: ${it.message}")
            synchronized(lock) {
                // The identity check keeps a failed or timed-out wait from clearing a newer
                // capture that replaced it.
                if (pendingCapture === deferred) {
                    pendingCapture = null
                }
            }
        }
    }

    fun clearCache() {
        // The buffer and the pending capture are reset together under the lock that capturePhoto
        // also uses.
        synchronized(lock) {
            responseBuffer.reset()
            pendingCapture?.cancel()
            pendingCapture = null
        }
    }

    suspend fun configure(config: PhotoPreviewConfig): Result<Unit> {
        Timber.d(
            "$logTag 下发配置 interval=${config.packetIntervalMs}ms width=${config.width} " +
                "height=${config.height} radius=${config.cornerRadius} rotation=${config.rotationAngleTenths} " +
                "format=${config.dataFormat} maxSize=${config.maxCompressedSize}"
        )
        val result = sendMessage(PhotoPreviewConfigureMessage(config))
        if (result.isSuccess) {
            this.config = config
            delegate?.onPhotoPreviewConfigApplied(config)
            Timber.d("$logTag 配置下发成功")
        } else {
            val error = result.exceptionOrNull()
            // A timeout counts as success if a 0x0104 notification arrived in the last 6000 ms.
            // For example, a notification at t=1000 and a failure at t=6500 gives 5500, which is
            // recent.
            val hasRecentConfig = System.currentTimeMillis() - lastConfigTimeMs <= 6_000L
            // Timeouts are detected by exception type or by "timeout" or "Timed out" in the
            // message, so wrapped errors from sendMessage are still matched.
            val isTimeout = error is TimeoutException ||
                error is TimeoutCancellationException ||
                error?.message?.contains("Timed out", ignoreCase = true) == true ||
                error?.message?.contains("timeout", ignoreCase = true) == true
            if (isTimeout && hasRecentConfig) {
                // The delegate receives the config the device last reported, which may differ from
                // the argument.
                this.config?.let { delegate?.onPhotoPreviewConfigApplied(it) }
                Timber.w("$logTag 配置命令等待超时，但已收到设备0x0104通知，按成功处理")
                return Result.success(Unit)
            }
            Timber.w("$logTag 配置下发失败: ${error?.message}")
        }
        return result
    }

    fun forceIdle() {
        clearCache()
        updateState(PhotoPreviewState.IDLE)
        Timber.d("$logTag 已强制重置为 IDLE")
    }

    fun getState(): PhotoPreviewState = stateFlow.value

    fun getStateFlow(): StateFlow<PhotoPreviewState> = stateFlow.asStateFlow()

    fun noteDevicePreviewEnabled(enabled: Boolean) {
        onDevicePreviewEnabledChanged(enabled)
        // Only a disable is recorded. It feeds the same 6 s window that stopPreview checks.
        if (!enabled) {
            lastDeviceStateTimeMs = System.currentTimeMillis()
        }
    }

    fun rejectConfig() {
        sendAck(0x0104, 0x02)
    }

    suspend fun rotateLens(action: PhotoPreviewLensAction): Result<Unit> {
        Timber.d("$logTag 请求镜头动作 action=${action.name}")
        return sendMessage(PhotoPreviewLensActionMessage(action))
    }

    fun setDelegate(delegate: PhotoPreviewDelegate?) {
        this.delegate = delegate
    }

    suspend fun startPreview(mode: PhotoPreviewMode, config: PhotoPreviewConfig): Result<Unit> {
        // STOPPING and STARTING reject a new start. STREAMING succeeds without sending anything.
        // IDLE and ERROR go on to start.
        if (stateFlow.value == PhotoPreviewState.STOPPING) {
            Timber.w("$logTag 启动请求拒绝，当前正在停止中")
            return Result.failure(IllegalStateException("photo preview is stopping"))
        }
        if (stateFlow.value == PhotoPreviewState.STARTING) {
            Timber.w("$logTag 启动请求拒绝，当前仍在启动中")
            return Result.failure(IllegalStateException("photo preview is starting"))
        }
        if (stateFlow.value == PhotoPreviewState.STREAMING ) {
            Timber.d("$logTag 启动请求忽略，当前状态=${stateFlow.value}")
            return Result.success(Unit)
        }
        Timber.d("$logTag 开始启动预览 mode=${mode.name}")
        updateState(PhotoPreviewState.STARTING)

        // This mode sends only the start command and stays in STARTING until the device grants
        // 0x0105.
        if (mode == PhotoPreviewMode.APP_INITIATED) {
            // APP主动模式：只下发启动命令，不等待设备0x0104和0x0105的确认
            val startResult = sendMessage(PhotoPreviewControlMessage(mode, true))
            val startError = startResult.exceptionOrNull()
            if (startError != null) {
                updateState(PhotoPreviewState.ERROR)
                return Result.failure(startError)
            }
            // 启动命令已发送，直接返回成功，不等待设备通知
            Timber.d("$logTag APP主动模式启动命令已下发，等待设备0x0104和0x0105确认")
            return Result.success(Unit)
        } else {
            // 其他模式：下发启动命令后再下发配置
            val startResult = sendMessage(PhotoPreviewControlMessage(mode, true))
            val startError = startResult.exceptionOrNull()
            if (startError != null) {
                updateState(PhotoPreviewState.ERROR)
                return Result.failure(startError)
            }
            // Config is sent only after the start command succeeds. Either failure moves the state
            // to ERROR.
            val configResult = configure(config)
            val configError = configResult.exceptionOrNull()
            if (configError != null) {
                updateState(PhotoPreviewState.ERROR)
                return Result.failure(configError)
            }
            // 保持STARTING状态，由设备0x0105传输授权转换为STREAMING
            Timber.d(
                if (mode == PhotoPreviewMode.APP_INITIATED) {
                    "$logTag 预览启动完成（APP主动模式）"
                } else {
                    "$logTag 预览启动完成，等待设备0x0104配置和0x0105传输授权"
                }
            )
            return Result.success(Unit)
        }
    }

    suspend fun stopPreview(): Result<Unit> {
        Timber.d("$logTag 请求停止预览")
        // STOPPING is set before sending so that startPreview refuses while the stop is in flight.
        updateState(PhotoPreviewState.STOPPING)
        val result = sendMessage(PhotoPreviewControlMessage(PhotoPreviewMode.DISABLED, false))
        if (result.isSuccess) {
            clearCache()
            updateState(PhotoPreviewState.IDLE)
            Timber.d("$logTag 预览已停止")
        } else {
            val error = result.exceptionOrNull()
            val deviceAlreadyIdle = System.currentTimeMillis() - lastDeviceStateTimeMs <= 6_000L
            val isTimeout = error is TimeoutException ||
                error is TimeoutCancellationException ||
                error?.message?.contains("Timed out", ignoreCase = true) == true ||
                error?.message?.contains("timeout", ignoreCase = true) == true
            if (isTimeout && deviceAlreadyIdle) {
                clearCache()
                updateState(PhotoPreviewState.IDLE)
                Timber.w("$logTag 停止命令等待超时，但设备已上报预览关闭，按成功处理")
                return Result.success(Unit)
            }
            // Every timeout ends in IDLE with success. Only failures that are not timeouts leave
            // the state in ERROR.
            if (isTimeout) {
                // 命令超时且未收到设备关闭确认时，也按本地强制停止处理
                clearCache()
                updateState(PhotoPreviewState.IDLE)
                Timber.w("$logTag 停止命令超时且未收到设备关闭确认，已强制本地 IDLE: ${error?.message}")
                return Result.success(Unit)
            }
            updateState(PhotoPreviewState.ERROR)
            Timber.w("$logTag 停止预览失败: ${error?.message}")
        }
        return result
    }
}
