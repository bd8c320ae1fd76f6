package com.ixreno.core

import timber.log.Timber

/** Logs an error that ended a monitor's receive flow. */
internal class MonitorCollectExceptionLambda {
    fun invoke(e: Throwable) {
        Timber.w(e, "monitor receive flow failed")
    }
}
