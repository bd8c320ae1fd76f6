/*
 * Wraps a dial list reply: optional list data, message text, numeric result.
 */
package com.mivetec.hub.model.cloud

data class DialResponse(
    val data: DialListData? = null,
    val message: String="",
    val result: Long=0,
)
