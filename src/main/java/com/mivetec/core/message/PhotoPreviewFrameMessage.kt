/*
 * Sends one preview frame through FrameSendLambda instead of the usual request and reply path. The
 * session, channel and both cipher functions passed to execute go unused, and payload parsing
 * always succeeds with Unit.
 */
package com.mivetec.core.message

import com.ixreno.core.FrameSendLambda
import com.ixreno.core.LeDeviceSession
import com.mivetec.core.model.LeChannel
import com.mivetec.core.model.LeCommand

/**
 * 拍照预览帧：不加协议头，按 (payloadLimit - 1) 分包写入 AA02，每包末尾 1 字节续包标志
 * （1 = 还有后续，0 = 最后一包），不等待回复。
 */
class PhotoPreviewFrameMessage(
    private val frame: ByteArray,
    private val interPacketDelayMs: Long,
) : BaseMessage<Unit>() {
    override fun initCommand(): LeCommand = LeCommand(0, frame)

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> = Result.success(Unit)

    override suspend fun execute(
        session: LeDeviceSession,
        channel: LeChannel,
        encrypt: (command: LeCommand) -> ByteArray,
        decrypt: (ciphertext: ByteArray) -> ByteArray,
    ): Result<Unit> = FrameSendLambda(frame, interPacketDelayMs).invoke()
}
