/*
 * Wraps the JSON items array of OrderItem records; a missing key yields an empty list.
 */
package com.mivetec.hub.screen.user

import com.google.gson.annotations.SerializedName

internal data class OrderListData(
    @SerializedName("items") val items: List<OrderItem> = emptyList(),
)
