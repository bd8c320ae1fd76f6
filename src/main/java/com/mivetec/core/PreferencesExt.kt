/*
 * Drops the stored bound-device address from preferences while they are being edited.
 */
package com.mivetec.core

import androidx.datastore.preferences.core.MutablePreferences
import com.ixreno.core.LeManager

/** Forgets the bound device. */
internal fun MutablePreferences.removeDeviceInfo() {
    remove(LeManager.boundAddressKey)
}
