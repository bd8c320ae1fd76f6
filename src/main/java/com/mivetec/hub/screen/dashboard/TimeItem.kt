/*
 * Immutable pairing of a display name with an integer value, with data-class equality and copy.
 */
package com.mivetec.hub.screen.dashboard

data class TimeItem(
    val name: String,
    val value: Int
)
