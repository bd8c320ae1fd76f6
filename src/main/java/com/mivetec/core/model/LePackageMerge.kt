/*
 * Contract that takes each incoming byte chunk and returns a MergeResult for it.
 */
package com.mivetec.core.model

import com.ixreno.core.MergeResult

interface LePackageMerge {
    fun collectAndMerge(bytes: ByteArray): MergeResult;
}
