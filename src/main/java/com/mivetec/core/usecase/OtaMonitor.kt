/*
 * Handles the device side of an OTA transfer by listening on the notification characteristic for
 * three device commands: 0x0101 data requests, 0x0102 results and 0x0103 send intervals. Each
 * command is reassembled by its own LinkPackageMerge. Each is acknowledged with its code plus
 * 0x8000 and a status byte, 0 for accepted and 1 for rejected. A valid request launches
 * handleRequest on scope, while a result or a merge failure of a request or result ends the
 * transfer by clearing updating, and errors are recorded in transferError. startUpdate exposes the
 * transfer as a Flow of progress, and resetTransferState restores the starting values before
 * another run.
 */
package com.mivetec.core.usecase

import com.ixreno.core.CompletePackage
import com.ixreno.core.ErrorMessage
import com.ixreno.core.LeManager
import com.ixreno.core.MergePending
import com.ixreno.core.ReceiveType
import com.ixreno.core.ByteSegment
import com.ixreno.core.OtaTransferFlow
import com.mivetec.core.message.StartOtaMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import com.mivetec.core.message.LinkPackageMerge
import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand
import com.mivetec.core.model.OtaDeviceErrorException
import com.mivetec.core.model.OtaProtocolException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Monitor for device OTA process.
 */
class OtaMonitor(
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    private val manager: LeManager
) : DataMonitor {

    override val receiveType: ReceiveType = ReceiveType.Notification

    override val serviceUUID: UUID = UUID.fromString("0000AA00-D102-E111-9B23-00025B00A5C7")

    override val receiveUUID: UUID = UUID.fromString("0000AA01-D102-E111-9B23-00025B00A5C7")

    /**
     * Every notification is offered to all three merges in onReceived; each merge is built with
     * one command code.
     */
    private val requestMerge = LinkPackageMerge(0x0101.toShort(), isResponse = false)

    private val resultMerge = LinkPackageMerge(0x0102.toShort(), isResponse = false)

    private val intervalMerge = LinkPackageMerge(0x0103.toShort(), isResponse = false)

    val mutex = Mutex()

    var mStartPosition: Int = 0 //Current starting position of the send package
        internal set

    var currentLimit: Int = 0 //Current limit to send package

    /**
     * Replaced by the first byte of a 0x0103 payload and set back to 10 by resetTransferState.
     */
    var sendDataIntervals = 10L //The intervals of sending data package

    /**
     * Volatile so that a value written in onReceived is seen by readers on other threads, such as
     * coroutines started on scope.
     */
    @Volatile
    var transferError: Throwable? = null
        private set

    /**
     * Starts true and is cleared by a result or by a merge failure; only resetTransferState sets
     * it back.
     */
    var updating = true

    override fun onReceived(bytes: ByteArray) {
        when (val payload = requestMerge.collectAndMerge(bytes)) {
            is CompletePackage -> {
                // The length check applies to the encrypted payload; the decrypted bytes are read
                // as a little-endian Int offset, then an Int size. For example, 00 10 00 00 00 02
                // 00 00 gives offset 4096 and size 512.
                if (payload.bytes.size == 8) {
                    val rqData = manager.algorithm.decrypt(payload.bytes)
                    val buffer = ByteBuffer.wrap(rqData).order(ByteOrder.LITTLE_ENDIAN)
                    val offset = buffer.int
                    val size = buffer.int
                    // The window is opened asynchronously, so the 0x8101 acknowledgement below can
                    // be sent before handleRequest runs.
                    scope.launch {
                        handleRequest(this@OtaMonitor, offset, size)
                    }
                    manager.sendResponse(
                        LeCommand(
                            (0x8101).toShort(),
                            byteArrayOf(0)
                        )
                    )
                } else {
                    manager.sendResponse(
                        LeCommand(
                            (0x8101).toShort(),
                            byteArrayOf(1)
                        )
                    )
                    // A request of the wrong length is rejected and stops the transfer.
                    transferError = OtaProtocolException(
                        "0x0101 request data length invalid: ${payload.bytes.size}"
                    )
                    updating = false
                }
            }
            is ErrorMessage -> {
                manager.sendResponse(
                    LeCommand(
                        (0x8101).toShort(),
                        byteArrayOf(1)
                    )
                )
                transferError = OtaProtocolException("0x0101 packet merge failed")
                updating = false
            }
            // Incomplete input, or input for another command, needs no action here.
            MergePending, is ByteSegment -> Unit
        }

        when (val payload = resultMerge.collectAndMerge(bytes)) {
            is CompletePackage -> {
                // The result is acknowledged before its content is checked.
                manager.sendResponse(
                    LeCommand(
                        (0x8102).toShort(),
                        byteArrayOf(0)
                    )
                )
                val rawData = payload.bytes
                val deviceError: OtaDeviceErrorException? = run {
                    // An empty payload, or a first byte meaning RECEIVED or SUCCESS, counts as no
                    // device error.
                    if (rawData.isEmpty()) return@run null
                    // If decryption throws, the raw bytes are inspected instead.
                    val decrypted = runCatching { manager.algorithm.decrypt(rawData) }.getOrElse { rawData }
                    // Only the first byte decides the outcome, read unsigned as 0..255.
                    val firstByte = decrypted.getOrNull(0)?.toInt()?.and(0xFF) ?: return@run null
                    val errorCode = ErrorCode.fromValue(firstByte)
                    when (errorCode) {
                        ErrorCode.RECEIVED, ErrorCode.SUCCESS -> null
                        else -> OtaDeviceErrorException(
                            commandCode = 0x0102.toShort(),
                            errorCode = errorCode,
                            rawCode = firstByte,
                            payload = decrypted
                        )
                    }
                }
                if (deviceError != null) {
                    transferError = deviceError
                }
                // Any result, whether or not it carries an error, ends the transfer.
                updating = false
            }
            is ErrorMessage -> {
                manager.sendResponse(
                    LeCommand(
                        (0x8102).toShort(),
                        byteArrayOf(1)
                    )
                )
                transferError = OtaProtocolException("0x0102 packet merge failed")
                updating = false
            }
            MergePending, is ByteSegment -> Unit
        }

        when (val payload = intervalMerge.collectAndMerge(bytes)) {
            is CompletePackage -> {
                manager.sendResponse(
                    LeCommand(
                        (0x8103).toShort(),
                        byteArrayOf(0)
                    )
                )
                // The byte is read as signed, so 0x14 gives 20; an empty payload falls back to 10.
                sendDataIntervals = payload.bytes.getOrNull(0)?.toLong() ?: 10L
            }
            is ErrorMessage -> {
                manager.sendResponse(
                    LeCommand(
                        (0x8103).toShort(),
                        byteArrayOf(1)
                    )
                )
                transferError = OtaProtocolException("0x0103 packet merge failed")
                updating = false
            }
            MergePending, is ByteSegment -> Unit
        }
    }

    /** Sends 0x0100 and streams the data as the device asks for it; emits progress 0..1. */
    fun startUpdate(msg: StartOtaMessage): Flow<Float> = flow { OtaTransferFlow(msg)(this) }

    /** The device asked for [size] bytes from [offset]: open that window. */
    private suspend fun handleRequest(monitor: OtaMonitor, offset: Int, size: Int) =
        UpdatePositionLambda(monitor, offset, size)()

    /**
     * Resets only these fields; the three merges keep whatever state they hold.
     */
    fun resetTransferState() {
        mStartPosition = 0
        currentLimit = 0
        sendDataIntervals = 10L
        transferError = null
        updating = true
    }

}
