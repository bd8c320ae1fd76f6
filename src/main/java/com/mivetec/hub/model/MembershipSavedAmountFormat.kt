package com.mivetec.hub.model

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * 会员节省/储蓄文案中的金额：按国家货币符号（美服 $，国服 ¥）拼在数字前，保留两位小数。
 */
object MembershipSavedAmountFormat {

    /**
     * US symbols keep the decimal point a dot on any device locale, and there is no grouping, so
     * 1234.5 gives "1234.50".
     */
    private val twoDecimals = DecimalFormat("#0.00", DecimalFormatSymbols(Locale.US))

    /**
     * @param region 地区，2 为美服（$），其他为国服（¥）
     * @param amount 金额，为 null、NaN 或无穷时返回 null
     */
    fun displayWithSymbol(region: Int, amount: Double?): String? {
        if (amount == null || amount.isNaN() || amount.isInfinite()) return null
        val num = twoDecimals.format(amount)
        // The symbol goes before any minus sign, so -3 in region 2 gives "$-3.00".
        return if (region == 2) "$$num" else "\u00a5$num"
    }
}
