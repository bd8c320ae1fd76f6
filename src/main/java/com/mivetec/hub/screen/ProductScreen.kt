/*
 * Product-screen record whose nullable fields default to 0 or empty strings.
 */
package com.mivetec.hub.screen

data class ProductScreen(
    val id: Int? = 0,
    val name: String? = "",
    val description: String? = "",
)
