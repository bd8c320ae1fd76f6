/*
 * Timber debug tree that replaces every caller's tag with one fixed tag before logging.
 */
package com.mivetec.core.utils

import timber.log.Timber

class BleSdkDebugTree : Timber.DebugTree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val forcedTag = "BleSDK"
        super.log(priority, forcedTag, message, t)
    }
}
