/*
 * Awaits the deferred, returning its bytes or throwing its exception.
 */
package com.ixreno.core

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitBytesLambda(deferred: CompletableDeferred<ByteArray>) = deferred.await()
