/*
 * Pairs a row key with the DialData items shown in one grid row.
 */
package com.mivetec.hub.screen.dial

import com.mivetec.hub.model.cloud.DialData

internal data class ThemeMainGridRow(
    val rowKey: String,
    val items: List<DialData>
)
