/*
 * Holds a single dial logo string, empty unless one is supplied.
 */
package com.mivetec.hub.model.cloud

data class DialDtoNew(
    val logo: String = ""
)
