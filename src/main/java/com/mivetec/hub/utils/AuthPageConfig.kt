/*
 * Declares three hooks for an auth page: configure, resume and release.
 */
package com.mivetec.hub.utils

interface AuthPageConfig {
    fun configAuthPage()
    fun onResume()
    fun release()
}
