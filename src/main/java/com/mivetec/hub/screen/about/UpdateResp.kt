/*
 * Value holder with two non-null flags that default to false and a firmware string that defaults
 * to null.
 */
package com.mivetec.hub.screen.about

data class UpdateResp(
    val has_update: Boolean = false,
    val is_force: Boolean = false,
    val firmware: String? = null
)
