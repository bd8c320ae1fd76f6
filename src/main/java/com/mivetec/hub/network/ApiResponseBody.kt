/*
 * Holds a reply's numeric code, optional payload and message, with defaults for each.
 */
package com.mivetec.hub.network

data class ApiResponseBody<out T>(
    val code: Int = 0,
    val data: T? = null,
    val msg: String = ""
)
