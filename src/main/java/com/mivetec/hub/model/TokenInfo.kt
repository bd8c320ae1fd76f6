/*
 * Access and refresh tokens with their type and lifetimes.
 */
package com.mivetec.hub.model

data class TokenInfo(
    val access_token: String? = null,
    val refresh_token: String? = null,
    val token_type: String? = null,
    val expires_in: Int? = 0,
    val refresh_expires_in: Int? = 0,
)
