/*
 * Maps one order record from JSON via Gson, binding each property to its snake_case key.
 */
package com.mivetec.hub.screen.user

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Kotlin emits a no-argument constructor and keys missing from
 * the JSON keep these values, e.g. currency CNY.
 */
internal data class OrderItem(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("order_no") val orderNo: String = "",
    @SerializedName("product_type") val productType: String = "",
    @SerializedName("product_id") val productId: Long = 0L,
    @SerializedName("product_name") val productName: String = "",
    @SerializedName("product_thumbnail") val productThumbnail: String? = null,
    @SerializedName("amount") val amount: Int = 0,
    @SerializedName("currency") val currency: String = "CNY",
    @SerializedName("status") val status: String = "",
    @SerializedName("payment_method") val paymentMethod: String = "",
    @SerializedName("created_at") val createdAt: Long = 0L,
)
