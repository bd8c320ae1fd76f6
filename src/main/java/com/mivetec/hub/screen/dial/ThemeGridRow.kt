/*
 * Holds one grid row of dial items with a string key.
 */
package com.mivetec.hub.screen.dial

import com.mivetec.hub.model.cloud.DialData

internal data class ThemeGridRow(
    val rowKey: String,
    val items: List<DialData>
)
