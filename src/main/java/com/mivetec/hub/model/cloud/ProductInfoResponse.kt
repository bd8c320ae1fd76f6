/*
 * Pairs an optional ProductInfo with a message and a numeric result.
 */
package com.mivetec.hub.model.cloud

/**
 * Omitted fields become null, empty and zero.
 */
data class ProductInfoResponse(
    val data: ProductInfo? = null,
    val message: String = "",
    val result: Long = 0L,
)
