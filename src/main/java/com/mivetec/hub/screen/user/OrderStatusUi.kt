/*
 * Pairs an order status label with the color it is drawn in.
 */
package com.mivetec.hub.screen.user

import androidx.compose.ui.graphics.Color

internal data class OrderStatusUi(val label: String, val color: Color)
