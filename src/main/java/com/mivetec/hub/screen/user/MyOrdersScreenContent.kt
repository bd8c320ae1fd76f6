/*
 * Turns one OrderItem into an OrderCard for the orders list. The lambda derives membership from
 * the product type, resolves localized status, category, name and amount texts, and formats the
 * creation time before passing everything to OrderCard in a single call.
 */
package com.mivetec.hub.screen.user

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.utils.DateTimeFormatterUtils

object MyOrdersScreenContent {

    /**
     * Only productType exactly "membership" counts as a member order; every other value is shown
     * as a dial purchase. Likewise isPending is true only for status exactly "pending".
     */
    internal val orderItemContent: @Composable (OrderItem) -> Unit = { order ->
        val isMember = order.productType == "membership"
        val statusInfo = mapOrderStatus(
            order.status,
            stringResource(com.mivetec.hub.R.string.order_status_success),
            stringResource(com.mivetec.hub.R.string.order_status_failed),
            stringResource(com.mivetec.hub.R.string.order_status_pending),
            stringResource(com.mivetec.hub.R.string.order_status_cancelled),
            stringResource(com.mivetec.hub.R.string.order_status_refunded),
        )
        val categoryTitle = if (isMember) stringResource(com.mivetec.hub.R.string.order_category_member_open) else stringResource(com.mivetec.hub.R.string.order_category_dial_purchase)
        val productName = order.productName.ifBlank {
            // A blank name such as "" or "  " falls back to a default chosen by order type.
            if (isMember) stringResource(com.mivetec.hub.R.string.order_item_member_name) else stringResource(com.mivetec.hub.R.string.order_item_dial_name)
        }
        val amountText = stringResource(com.mivetec.hub.R.string.order_amount_format, formatAmount(order.amount));
        OrderCard(
            categoryTitle = categoryTitle,
            productName = productName,
            statusLabel = statusInfo.label,
            statusColor = statusInfo.color,
            amountText = amountText,
            isMember = isMember,
            isPending = order.status == "pending",
            productThumbnail = order.productThumbnail,
            dateText = DateTimeFormatterUtils.formatOrderDateLocal(order.createdAt),
            orderNo = order.orderNo,
        )
    }
}
