/*
 * Suspends until the deferred completes, rethrowing its failure exception if it failed.
 */
package com.ixreno.core

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitDeferred(deferred: CompletableDeferred<Unit>) {
    deferred.await()
}
