/*
 * Encrypts a command response and sends it as an acknowledged write on the connected channel's
 * send characteristic. It returns silently when the state is not LeConnected or when the channel
 * or characteristic is absent.
 */
package com.ixreno.core

import com.mivetec.core.model.LeCommand
import com.mivetec.core.model.LeConnected
import kotlin.text.toHexString
import timber.log.Timber

/** Build, encrypt and send a command response. */
internal class ResponseSendLambda(private val cmdRsp: LeCommand) {
    suspend fun invoke() {
        if (LeManager.connectionFlow.value !is LeConnected) return
        val connectedChannel = LeManager.connectedChannel ?: return
        val characteristic = connectedChannel.sendCharacteristic ?: return
        val sendData = cmdRsp.buildCommand { LeManager.algorithm.encrypt(it) }
        Timber.e("sendResponse[${cmdRsp.code.toHexString()}]: ${sendData.toHexString()}\n")
        // The write's Result is discarded, so a failed send is not reported to the caller.
        LeManager.peripheral.sendRequest(characteristic, sendData, WriteType.WithResponse)
    }
}
