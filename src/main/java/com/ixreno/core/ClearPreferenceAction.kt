/*
 * Removes the stored bound address key from the given preferences.
 */
package com.ixreno.core

import androidx.datastore.preferences.core.MutablePreferences

class ClearPreferenceAction {
    suspend operator fun invoke(it: MutablePreferences) {
        it.remove(LeManager.boundAddressKey)
    }
}
