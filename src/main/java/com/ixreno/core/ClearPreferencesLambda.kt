/*
 * Removes the bound address key from the given preferences and leaves all other keys as they are.
 */
package com.ixreno.core

import androidx.datastore.preferences.core.MutablePreferences

class ClearPreferencesLambda : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.remove(LeManager.boundAddressKey)
    }
}
