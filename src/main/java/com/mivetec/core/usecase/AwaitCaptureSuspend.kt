/*
 * Suspends until the injected deferred completes, then returns its byte array result.
 */
package com.mivetec.core.usecase

import kotlinx.coroutines.CompletableDeferred

class AwaitCaptureSuspend(private val captureDeferred: CompletableDeferred<ByteArray>) {
    suspend operator fun invoke() = captureDeferred.await()
}
