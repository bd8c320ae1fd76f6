/*
 * Reports whether a header map, possibly null, has a key matching the name in any case.
 */
@file:JvmName("ApiClientKt")

package com.mivetec.hub.network

internal fun Map<String, String>?.hasHeaderIgnoreCase(headerName: String): Boolean {
    if (isNullOrEmpty()) {
        return false
    }

    return keys.any { candidate -> candidate.equals(headerName, ignoreCase = true) }
}
