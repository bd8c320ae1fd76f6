/*
 * Runs one request/response exchange with a device. A subclass builds its LeCommand and decodes
 * the reply. execute encrypts the command and sends it on the session with a merger waiting for
 * the matching response code. It then decrypts the reply and passes it to parsePayload.
 */
package com.mivetec.core.message

import com.ixreno.core.LeDeviceSession
import com.mivetec.core.model.LeChannel
import com.mivetec.core.model.LeCommand
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

abstract class BaseMessage<T>(val timeout: Duration = 5.toDuration(DurationUnit.SECONDS)) {

    abstract fun initCommand(): LeCommand

    abstract fun parsePayload(plaintextPayload: ByteArray): Result<T>

    open suspend fun execute(
        session: LeDeviceSession,
        channel: LeChannel,
        encrypt: (command: LeCommand) -> ByteArray,
        decrypt: (ciphertext: ByteArray) -> ByteArray,
    ): Result<T> {
        // initCommand runs on every execute, so commands with random or time-based content are
        // rebuilt each call.
        val command = initCommand()
        val packageMerge = LinkPackageMerge(command.code, true)
        val encryptPayload = encrypt(command)
        val result = session.sendPackage(channel, encryptPayload, timeout, packageMerge)
        if (result.isFailure) {
            return Result.failure(result.exceptionOrNull() ?: UnknownError())
        }
        val payload = result.getOrThrow()
        val plaintextPayload = decrypt(payload)
        return parsePayload(plaintextPayload)
    }
    /**
     * Masks to 0..255, so byte 0xFF reads as 255 rather than -1 before ErrorCode lookups.
     */
    fun Byte.toUInt8(): Int = this.toInt() and 0xFF

}
