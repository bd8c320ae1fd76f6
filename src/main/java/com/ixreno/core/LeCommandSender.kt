/*
 * Sends messages to the connected peripheral, with command bytes encrypted and replies decrypted
 * through LeManager.algorithm. A fixed set of control messages gets a key, a payload fingerprint
 * and a token from tokenCounter. The fingerprint lets a repeat of a payload already in flight or
 * last requested return success without a send. The token lets only the newest request per key go
 * out once connectMutex is held. stateMutex guards the shared maps, while connectMutex makes sends
 * run one at a time.
 */
package com.ixreno.core

import com.mivetec.core.exception.LostConnectionException
import com.mivetec.core.message.BaseMessage
import com.mivetec.core.message.SetAncMessage
import com.mivetec.core.message.SetDeviceNameMessage
import com.mivetec.core.message.SetEqualizeMessage
import com.mivetec.core.message.SetHeadphonesPlayModeMessage
import com.mivetec.core.message.SetLanguageMessage
import com.mivetec.core.message.SetScreenHoldOnTimeMessage
import com.mivetec.core.message.SyncPhotoCountdownMessage
import com.mivetec.core.model.LeChannel
import com.mivetec.core.model.LeCommand
import com.mivetec.core.model.LeConnected
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal object LeCommandSender {

    /**
     * The command is built with encryptPayload as its encryptor, so its bytes pass through the
     * shared algorithm.
     */
    fun encodeCommand(command: LeCommand): ByteArray = command.buildCommand(::encryptPayload)

    fun encryptPayload(bytes: ByteArray): ByteArray = LeManager.algorithm.encrypt(bytes)

    fun decryptPayload(bytes: ByteArray): ByteArray = LeManager.algorithm.decrypt(bytes)

    /**
     * Fails with LostConnectionException before any state changes when not connected, and
     * otherwise returns the execute result or success(Unit) for a request that is coalesced or
     * superseded.
     */
    suspend fun sendMessage(message: BaseMessage<Any>, channel: LeChannel): Result<Any> {
        if (LeManager.connectionFlow.value !is LeConnected) {
            return Result.failure(LostConnectionException())
        }
        // Only these message types are coalesced; any other message gets a null key and skips all
        // token and map work.
        val controlCommandKey = when (message) {
            is SetAncMessage -> "cmd_set_anc"
            is SetEqualizeMessage -> "cmd_set_eq"
            is SetHeadphonesPlayModeMessage -> "cmd_set_play_mode"
            is SetLanguageMessage -> "cmd_set_language"
            is SetScreenHoldOnTimeMessage -> "cmd_set_hold_on_time"
            is SetDeviceNameMessage -> "cmd_set_device_name"
            is SyncPhotoCountdownMessage -> "cmd_sync_photo_countdown"
            else -> null
        }
        // The fingerprint is the initial command's bytes, and it is compared by content, not by
        // reference.
        val fingerprint = controlCommandKey?.let { message.initCommand().value }
        // Non-control messages get -1, which is never compared against the token map.
        val token = if (controlCommandKey != null) {
            LeManager.tokenCounter.incrementAndGet()
        } else {
            -1L
        }
        if (controlCommandKey != null && fingerprint != null) {
            // An identical payload that is in flight or was last requested makes this command redundant.
            val coalesced = LeManager.stateMutex.withLock {
                LeManager.latestControlCommandTokenMap[controlCommandKey] = token
                val previousFingerprint = LeManager.latestControlPayloadMap[controlCommandKey]
                LeManager.latestControlPayloadMap[controlCommandKey] = fingerprint
                val inFlightFingerprint = LeManager.inFlightControlPayloadMap[controlCommandKey]
                when {
                    // For example, a second SetAncMessage with the same bytes returns success
                    // while the first is still being sent.
                    inFlightFingerprint?.contentEquals(fingerprint) == true -> Result.success(Unit)
                    previousFingerprint?.contentEquals(fingerprint) == true -> Result.success(Unit)
                    else -> null
                }
            }
            if (coalesced != null) {
                return coalesced
            }
        }
        return LeManager.connectMutex.withLock {
            delay(10)
            if (controlCommandKey != null && fingerprint != null) {
                // Only the newest command for a key is sent; older ones are dropped.
                val isLatest = LeManager.stateMutex.withLock {
                    LeManager.latestControlCommandTokenMap[controlCommandKey] == token
                }
                if (!isLatest) {
                    return@withLock Result.success(Unit)
                }
                LeManager.stateMutex.withLock {
                    LeManager.inFlightControlPayloadMap[controlCommandKey] = fingerprint
                }
            }
            // Records delivery, so the finally block knows whether to keep the payload as last
            // requested.
            var sent = false
            try {
                message.execute(
                    LeManager.peripheral,
                    channel,
                    ::encodeCommand,
                    ::decryptPayload
                ).also { sent = it.isSuccess }
            } finally {
                // The finally block also runs on an exception or cancellation, so the in-flight
                // entry is cleared either way.
                if (controlCommandKey != null) {
                    LeManager.stateMutex.withLock {
                        LeManager.inFlightControlPayloadMap.remove(controlCommandKey)
                        // A payload that was not delivered is not kept as the last requested one.
                        if (!sent && fingerprint != null &&
                            LeManager.latestControlPayloadMap[controlCommandKey]?.contentEquals(fingerprint) == true
                        ) {
                            // Removing it lets a retry with the same payload be sent instead of
                            // being coalesced.
                            LeManager.latestControlPayloadMap.remove(controlCommandKey)
                        }
                    }
                }
            }
        }
    }
}
