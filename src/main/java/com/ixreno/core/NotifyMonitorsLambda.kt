/*
 * Passes received bytes to every session monitor whose receiveUUID equals the given UUID. Other
 * monitors are skipped, and more than one monitor may match.
 */
package com.ixreno.core

import java.util.UUID
import kotlinx.coroutines.CoroutineScope

internal class NotifyMonitorsLambda(
    private val session: LeDeviceSession,
    private val uuid: UUID,
    private val bytes: ByteArray
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.monitors.forEach { monitor ->
            if (monitor.receiveUUID == uuid) {
                monitor.onReceived(bytes)
            }
        }
    }
}
