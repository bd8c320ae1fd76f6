/*
 * Holds the paging counters total, page and pageSize, each defaulting to zero.
 */
package com.mivetec.hub.screen.user

internal data class OrderPageMeta(
    val total: Int = 0,
    val page: Int = 0,
    val pageSize: Int = 0,
)
