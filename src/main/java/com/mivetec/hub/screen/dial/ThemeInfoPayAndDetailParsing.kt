/*
 * Supports a watch-face store detail screen. One helper installs a purchased dial when a device is
 * connected. Another closes the pay dialog and runs a ThemeInfoPayAction in a coroutine. The rest
 * read a loosely typed detail map. The map parsers accept several key spellings and value types
 * (Boolean, Number, String), try candidate keys in order and fall back to a neutral default, so
 * differently named backend fields still yield a result.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mivetec.core.model.LeConnected
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.screen.user.PayMethod
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts the dial download only when the connection state holds an LeConnected value; otherwise it
 * only shows the connect toast.
 */
internal fun onDialPurchaseResult(
    isConnectedState: State<*>,
    dialStoreViewModel: DialStoreViewModel,
    context: Context,
    pendingActionState: SetDialState,
    toastConnectMsg: String
) {
    if (isConnectedState.value is LeConnected) {
        // Precondition: pendingActionState must be SetDialState.Pending, because this cast throws
        // for any other state.
        dialStoreViewModel.downloadAndSetDial(context, (pendingActionState as SetDialState.Pending).data)
    } else {
        Toast.makeText(context, toastConnectMsg, Toast.LENGTH_SHORT).show()
    }
}

internal fun onPayMethodSelected(
    coroutineScope: CoroutineScope,
    showPayDialogState: MutableState<Boolean>,
    context: Context,
    toastPayParamMissingMessage: String,
    toastCreateOrderFailedMessage: String,
    toastWaitOrderApiMessage: String,
    toastPayStartFailedMessage: String,
    toastPayPalRedirectingMessage: String,
    toastPayPalPollTimeoutMessage: String,
    orderProductIdState: MutableState<Int?>,
    orderSyncLoadingState: MutableState<Boolean>,
    detailResolvedItemState: MutableState<DialData?>,
    dialInfoState: MutableState<DialData?>,
    toastPaySuccessMessage: String,
    toastPayCancelledMessage: String,
    toastPayPendingMessage: String,
    toastPayFailedMessage: String,
    payLoadingState: MutableState<Boolean>,
    currentId: State<String>,
    dialStoreViewModel: DialStoreViewModel,
    detailAlreadyPaidState: MutableState<Boolean>,
    method: PayMethod
) {
    // The dialog is hidden synchronously, before the payment coroutine is launched, so it closes
    // at once rather than after order creation.
    showPayDialogState.value = false
    coroutineScope.launch {
        // Every toast text and state is forwarded unchanged, and the same scope is passed in so
        // the action can launch further work such as polling.
        ThemeInfoPayAction(
            context, method, toastPayParamMissingMessage, toastCreateOrderFailedMessage,
            toastWaitOrderApiMessage, toastPayStartFailedMessage, toastPayPalRedirectingMessage,
            toastPayPalPollTimeoutMessage, toastPaySuccessMessage, toastPayCancelledMessage,
            toastPayPendingMessage, toastPayFailedMessage, orderSyncLoadingState, payLoadingState,
            orderProductIdState, detailResolvedItemState, dialInfoState, currentId, dialStoreViewModel,
            detailAlreadyPaidState, coroutineScope
        ).execute()
    }
}

internal fun formatFileSize(bytes: Long): String {
    // Divides by 1048576 (1024 × 1024) and formats with the US locale so the decimal separator is
    // a dot. For example, 3145728 bytes gives 3.00MB.
    return "%.2fMB".format(Locale.US, bytes / 1048576.0)
}

internal fun parseWatchfaceAlreadyPaidFromDetailMap(map: Map<*, *>): Boolean {
    // Only is_purchased is consulted, and a missing key counts as not paid.
    val raw = map["is_purchased"]
    // Numbers are paid only when toInt() gives 1. Strings match after trim and lowercase, so " Yes
    // " is paid but "2" is not.
    val paid =
        when (raw) {
            is Boolean -> raw
            is Number -> raw.toInt() == 1
            is String -> raw.trim().lowercase() in setOf("1", "true", "yes", "y", "paid")
            else -> false
        }
    AppLogUtils.d("ThemeInfoPaid", "detailAlreadyPaid(by is_purchased): raw=$raw -> $paid")
    return paid
}

internal fun parseCollectFromDetailMap(map: Map<*, *>): Boolean {
    val candidateKeys = listOf(
        "is_favorited",
        "is_collect",
        "is_collected",
        "is_collectd",
        "is_collection",
        "is_favorite",
        "is_like",
    )
    // Keys are tried in this order, and the first key whose value decodes decides, so is_favorited
    // wins over is_collect.
    for (k in candidateKeys) {
        // A missing or null value moves on to the next candidate key.
        val v = map[k] ?: continue
        return when (v) {
            is Boolean -> v
            is Number -> v.toInt() == 1
            is String -> {
                // Strings that are neither truthy nor falsy, such as "maybe", continue to the next
                // key, as do values of other types.
                val t = v.trim().lowercase()
                when {
                    t in setOf("1", "true", "yes", "y") -> true
                    t in setOf("0", "false", "no", "n") -> false
                    else -> continue
                }
            }
            else -> continue
        }
    }
    // When no candidate key decodes, the item is treated as not collected.
    return false
}

/**
 * 规范化表盘 id：整数值去掉 `.0`，小数去掉末尾的 0；无法解析为数字时取 `.` 之前的部分。
 */
internal fun normalizeWatchFaceId(rawDialId: String): String {
    return try {
        val d = rawDialId.toDouble()
        if (d % 1.0 == 0.0) d.toLong().toString() else d.toString().trimEnd('0').trimEnd('.')
    } catch (_: Exception) {
        rawDialId.substringBefore('.')
    }
}

/**
 * Returns the first decodable boolean among the keys, or null when none decodes. Unrecognised
 * strings and other types fall through to the next key.
 */
private fun Map<*, *>.mapBoolOrNull(vararg keys: String): Boolean? {
    for (key in keys) {
        when (val v = get(key)) {
            is Boolean -> return v
            is Number -> return v.toInt() == 1
            is String -> {
                val t = v.trim().lowercase()
                when {
                    t in setOf("1", "true", "yes", "y") -> return true
                    t in setOf("0", "false", "no", "n") -> return false
                    else -> Unit
                }
            }
            else -> Unit
        }
    }
    return null
}

/** 优先取第一个非空字符串值 */
private fun Map<*, *>.mapString(vararg keys: String): String? {
    for (key in keys) {
        // Values go through toString, so a numeric value also counts as a non-blank string.
        val v = get(key) ?: continue
        val s = v.toString().trim()
        if (s.isNotBlank()) return s
    }
    return null
}

/**
 * Maps backend offer labels to a kind after trim and lowercase. A null or unknown label gives
 * null, so the caller falls back to the is_free flags.
 */
private fun parseOfferKind(raw: String?): DialMarketOfferKind? =
    when (raw?.trim()?.lowercase()) {
        "need_pay",
        "paid",
        "charge",
        "price",
        "paid_install",
        -> DialMarketOfferKind.PAID
        "free",
        "gratis",
        "free_install",
        -> DialMarketOfferKind.FREE
        "installed",
        "download",
        "install",
        -> DialMarketOfferKind.INSTALL
        else -> null
    }

/**
 * Returns the parsed value together with its key for logging. Unparsable strings and other types
 * skip to the next key.
 */
private fun Map<*, *>.mapDoubleWithKey(vararg keys: String): Pair<Double, String>? {
    for (key in keys) {
        val raw = get(key) ?: continue
        val value =
            when (raw) {
                is Number -> raw.toDouble()
                is String -> raw.trim().toDoubleOrNull()
                else -> null
            }
        if (value != null) return value to key
    }
    return null
}

/**
 * 解析收费信息，兼容不同后端字段命名。
 */
internal fun parseOfferFromDetailMap(map: Map<*, *>): DialMarketOffer {
    // CNY keys are tried in this order, so currency-specific fields beat generic ones such as
    // amount or fee.
    val cnyHit =
        map.mapDoubleWithKey(
            "current_price_cny",
            "price_cny",
            "cny_price",
            "rmb_price",
            "current_price",
            "original_price",
            "price",
            "sale_price",
            "salePrice",
            "amount",
            "money",
            "yuan",
            "fee",
            "pay_amount",
            "payAmount",
        )
    val usdHit =
        map.mapDoubleWithKey(
            "current_price_usd",
            "price_usd",
            "usd_price",
            "dollar_price",
            "amount_usd",
            "usd_amount",
        )
    val cny = cnyHit?.first
    val cnyKey = cnyHit?.second.orEmpty()
    val usd = usdHit?.first
    val usdKey = usdHit?.second.orEmpty()
    val backendKind = parseOfferKind(map.mapString("offer_kind", "offerKind", "kind", "charge_type", "chargeType"))
    val backendIsFree = map.mapBoolOrNull("is_free", "isFree", "free")
    // An explicit offer kind wins over is_free, and prices are attached whichever kind applies.
    // With neither signal present, the offer defaults to INSTALL and drops any parsed prices.
    val offer =
        when {
            backendKind != null -> DialMarketOffer(backendKind, cny, usd)
            backendIsFree == true -> DialMarketOffer(DialMarketOfferKind.FREE, cny, usd)
            backendIsFree == false -> DialMarketOffer(DialMarketOfferKind.PAID, cny, usd)
            else -> DialMarketOffer(DialMarketOfferKind.INSTALL)
        }
    AppLogUtils.d(
        "ThemeInfoOffer",
        "detail offer: cnyHitKey=$cnyKey cny=$cny usdHitKey=$usdKey usd=$usd backendKind=$backendKind isFree=$backendIsFree -> kind=${offer.kind}",
    )
    return offer
}
