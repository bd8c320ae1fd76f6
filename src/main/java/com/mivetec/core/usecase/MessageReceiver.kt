package com.mivetec.core.usecase

import com.ixreno.core.CompletePackage
import com.ixreno.core.LeManager
import com.ixreno.core.ReceiveType
import com.mivetec.core.model.LeCommand
import timber.log.Timber
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.UUID

/**
 * For receiving downstream data.
 */
class MessageReceiver(private val manager: LeManager, private val dispatchMessage: (CompletePackage) -> Unit) :
    DataMonitor {

    private var partialBuffer: ByteBuffer? = null

    private var pendingCommand: Short? = null

    override val receiveType: ReceiveType = ReceiveType.Notification

    override val serviceUUID: UUID = UUID.fromString("0000AA00-D102-E111-9B23-00025B00A5C7")

    override val receiveUUID: UUID = UUID.fromString("0000AA01-D102-E111-9B23-00025B00A5C7")

    override fun onReceived(bytes: ByteArray) {
        try {
            // Every notification is first read as a 7-byte header: 3-byte token, then a
            // little-endian command and payload length. Shorter input throws and is caught below.
            val bf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val token = ByteArray(3)
            bf.get(token)
            val cmd = bf.short
            val dataLen = bf.short

            if (Arrays.equals(LeCommand.QYS, token)) {
                // A new header arrived while a request was still incomplete: answer it with a failure
                if (partialBuffer != null && pendingCommand != null && isRequest(pendingCommand!!.toInt())) {
                    // Setting bit 15 turns a request code into its response code, e.g. 0x0101
                    // becomes 0x8101.
                    val response = pendingCommand!!.toInt() or 0x8000
                    manager.sendResponse(LeCommand(response.toShort(), byteArrayOf(-1)))
                }
                if (bf.remaining() >= dataLen) {
                    val data = ByteArray(dataLen.toInt())
                    bf.get(data)
                    decryptAndDispatch(CompletePackage(cmd, data))
                    partialBuffer = null
                    pendingCommand = null
                } else {
                    // The payload spans several notifications. Keep what came with the header and
                    // append the headerless fragments that follow.
                    pendingCommand = cmd
                    partialBuffer = ByteBuffer.allocate(dataLen.toInt()).order(ByteOrder.LITTLE_ENDIAN)
                    val remain = ByteArray(bf.remaining())
                    bf.get(remain)
                    partialBuffer!!.put(remain)
                }
            } else {
                partialBuffer?.let {
                    // The buffer completes only when a fragment fills it. Bytes beyond the
                    // declared length are dropped by copyOf.
                    if (it.remaining() > bytes.size) {
                        it.put(bytes)
                    } else {
                        val data = bytes.copyOf(it.remaining())
                        it.put(data)
                        val complete = it.array()
                        decryptAndDispatch(CompletePackage(pendingCommand ?: cmd, complete))
                        partialBuffer = null
                        pendingCommand = null
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
            // A parse error discards the partial payload.
            partialBuffer = null
        }
    }

    fun decryptAndDispatch(n: CompletePackage) {
        val decrypted = n.copy(bytes = manager.algorithm.decrypt(n.bytes))
        Timber.d("received -> $decrypted")
        dispatchMessage(decrypted)
    }

    /**
     * Is request command or result command.
     */
    fun isRequest(code: Int): Boolean {
        // Bit 15 clear means request, e.g. 0x0101; set means response, e.g. 0x8101.
        return code and 0x8000 == 0
    }

}
