/*
 * Feeds each received chunk to the merger, then settles the deferred once, either with the full
 * bytes or with an error built from the message.
 */
package com.ixreno.core

import com.mivetec.core.model.LePackageMerge
import com.mivetec.core.model.LeReceiveCallback
import kotlinx.coroutines.CompletableDeferred

internal class MergeReceiveCallback(
    private val merge: LePackageMerge,
    private val deferred: CompletableDeferred<ByteArray>
) : LeReceiveCallback {
    override fun onReceived(bytes: ByteArray) {
        // Any other result leaves the deferred pending so more chunks can arrive.
        when (val r = merge.collectAndMerge(bytes)) {
            is CompletePackage -> deferred.complete(r.bytes)
            is ErrorMessage -> deferred.completeExceptionally(IllegalStateException(r.msg))
            else -> Unit
        }
    }
}
