package com.ixreno.core

/** Outcome of feeding one notification to a package merger. */
sealed interface MergeResult

/** The bytes are not (yet) a package for this merger. */
object MergePending : MergeResult {
    val instance: MergePending get() = this
}
