/*
 * Handles the user actions on a watch-face detail screen: a like toggle in the top bar, click
 * handlers for the price and VIP-free buttons, and the set-dial panel. Both click handlers take
 * the dial from detailDial, or from currentDial when detailDial is null. If the dial has a
 * download URL they queue it with model.setPending; otherwise they show a toast, open the
 * pay-method dialog, or move to the member screen. SetDialContent then draws the panel for the
 * current SetDialState, and its confirm button passes that state to onDialPurchaseResult. All
 * screen state comes in as MutableState objects owned by the caller.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.utils.DeviceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The heart button in the top bar. isLiked chooses the icon, and isBusy disables the button; both
 * are passed on to applyFavoriteToggle.
 */
@Composable
internal fun RowScope.TopAppBarActions(
    context: Context,
    confirmSetHappy: String,
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    currentDial: MutableState<DialData?>,
    deviceInfoState: MutableState<DeviceInfo?>,
    isLiked: MutableState<Boolean>
) {
    IconButton(
        onClick = {
            val current = currentDial.value
            val deviceType = deviceInfoState.value?.deviceType
            if (current == null || current.dialId.isNullOrBlank() || deviceType.isNullOrBlank()) {
                Toast.makeText(context, confirmSetHappy, Toast.LENGTH_SHORT).show()
                return@IconButton
            }
            val watchFaceId = normalizeWatchFaceId(current.dialId)
            scope.launch {
                applyFavoriteToggle(context, confirmSetHappy, isBusy, isLiked, watchFaceId, deviceType)
            }
        },
        enabled = !isBusy.value
    ) {
        // Reading isLiked.value here makes the icon recompose between filled and outline hearts
        // when the value changes.
        Icon(
            painter = painterResource(if (isLiked.value) R.drawable.ic_heart_fill else R.drawable.ic_heart_line),
            contentDescription = stringResource(R.string.dial_like),
            tint = MaterialTheme.colorScheme.onBackground
        )
    }
}

/**
 * Decides what the price button does. VIP users go straight to install; other users go through the
 * regional offer and the paid flag.
 */
internal fun onPriceClick(
    isVipUser: Boolean,
    currentId: State<*>,
    context: Context,
    blockedToast: String,
    model: DialStoreViewModel,
    region: Int,
    detailDial: MutableState<DialData?>,
    currentDial: MutableState<DialData?>,
    marketOffer: MutableState<DialMarketOffer>,
    alreadyPaid: MutableState<Boolean>,
    showPayMethodDialog: MutableState<Boolean>
) {
    // detailDial wins over currentDial, so a dial opened in detail is the one acted on.
    val current = detailDial.value ?: currentDial.value
    AppLogUtils.d(
        "ThemeInfoAction",
        "price_click: isVipUser=$isVipUser, dialId=${current?.dialId}, downloadUrlBlank=" +
            "${current?.downloadUrl.isNullOrBlank()}, currentId=${currentId.value}"
    )
    // For VIP users the offer and price are not checked; the dial only needs a non-blank download
    // URL to be queued.
    if (isVipUser) {
        if (current != null && current.downloadUrl.isNotBlank()) {
            AppLogUtils.d("ThemeInfoAction", "price_click setPending: dialId=${current.dialId}, name=${current.name}")
            model.setPending(current)
        } else {
            AppLogUtils.w("ThemeInfoAction", "price_click blocked: current is null or downloadUrl blank")
            Toast.makeText(context, blockedToast, Toast.LENGTH_SHORT).show()
        }
    } else {
        // A region with no price counts as 0.0. For example, a PAID offer with no price for this
        // region gets 0.0, isPaidOffer is false, and the dial takes the free install path below.
        val price = marketOffer.value.priceByRegion(region) ?: 0.0
        // A paid offer with a positive price must be bought before it can be installed
        val isPaidOffer = marketOffer.value.kind == DialMarketOfferKind.PAID && price > 0.0
        // Already paid for a paid offer: install like a free dial, still only if a download URL
        // exists.
        if (isPaidOffer && alreadyPaid.value) {
            if (current != null && current.downloadUrl.isNotBlank()) {
                AppLogUtils.d("ThemeInfoAction", "price_click non_vip: already paid, setPending dialId=${current.dialId}")
                model.setPending(current)
            } else {
                AppLogUtils.w("ThemeInfoAction", "price_click non_vip already_paid but no download url")
                Toast.makeText(context, blockedToast, Toast.LENGTH_SHORT).show()
            }
        } else if (isPaidOffer) {
            // Paid but not yet bought: only the pay-method dialog is raised here, and setPending
            // is not called.
            AppLogUtils.d("ThemeInfoAction", "price_click non_vip: paid offer, show pay method dialog, price=$price")
            showPayMethodDialog.value = true
        } else if (current != null && current.downloadUrl.isNotBlank()) {
            // Covers offers that are not PAID, and PAID offers whose price is 0.0 or below.
            AppLogUtils.d("ThemeInfoAction", "price_click non_vip: free/install, setPending dialId=${current.dialId}")
            model.setPending(current)
        } else {
            AppLogUtils.w(
                "ThemeInfoAction",
                "price_click non_vip blocked: free/install but current is null or downloadUrl blank"
            )
            Toast.makeText(context, blockedToast, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * The VIP-free button. VIP users queue the dial the same way onPriceClick does, and other users
 * are sent to the membership route.
 */
internal fun onVipFreeClick(
    isVipUser: Boolean,
    currentId: State<*>,
    context: Context,
    blockedToast: String,
    model: DialStoreViewModel,
    navController: NavController,
    detailDial: MutableState<DialData?>,
    currentDial: MutableState<DialData?>
) {
    val current = detailDial.value ?: currentDial.value
    AppLogUtils.d(
        "ThemeInfoAction",
        "vip_free_click: isVipUser=$isVipUser, dialId=${current?.dialId}, downloadUrlBlank=" +
            "${current?.downloadUrl.isNullOrBlank()}, currentId=${currentId.value}"
    )
    if (isVipUser) {
        if (current != null && current.downloadUrl.isNotBlank()) {
            AppLogUtils.d("ThemeInfoAction", "vip_free_click setPending: dialId=${current.dialId}, name=${current.name}")
            model.setPending(current)
        } else {
            AppLogUtils.w("ThemeInfoAction", "vip_free_click blocked: current is null or downloadUrl blank")
            Toast.makeText(context, blockedToast, Toast.LENGTH_SHORT).show()
        }
    } else {
        AppLogUtils.d("ThemeInfoAction", "vip_free_click non_vip: navigate MEMBER_OPEN")
        // The route is taken without checking the dial, so a non-VIP tap navigates even when no
        // dial is loaded.
        navController.navigate("MEMBER_OPEN")
    }
}

/**
 * The set-dial panel. Pending shows a confirm button, and Downloading and Transmitting show
 * progress. The close button sits on top of the column, in the top-right corner of the Box.
 */
@Composable
internal fun SetDialContent(
    state: SetDialState,
    model: DialStoreViewModel,
    deviceConnected: State<*>,
    context: Context,
    bleString: String
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Any other state draws no preview or button, so only the close button may show.
            when (state) {
                is SetDialState.Pending -> {
                    SetDialPreview(state.data)
                    // Confirming hands the Pending state to onDialPurchaseResult together with the
                    // connection state and the bleString message.
                    Button(
                        onClick = {
                            onDialPurchaseResult(deviceConnected, model, context, state, bleString)
                        },
                        modifier = Modifier.size(width = 208.dp, height = 54.dp)
                    ) {
                        Text(stringResource(R.string.confirm_set_dial))
                    }
                }
                is SetDialState.Downloading -> {
                    SetDialPreview(state.data)
                    // state.progress drives the button's progress display during download;
                    // transmitting works the same way with its own label.
                    ProgressButton(state.progress, stringResource(R.string.ai_downloading))
                }
                is SetDialState.Transmitting -> {
                    SetDialPreview(state.data)
                    ProgressButton(state.progress, stringResource(R.string.ai_transferring))
                }
                else -> {}
            }
        }
        // The close button is hidden while state.isUpdating is true, so the panel can't be
        // dismissed then.
        if (!state.isUpdating) {
            // Closing goes through model::tryHideSheet rather than changing the sheet state
            // directly.
            IconButton(onClick = model::tryHideSheet, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(painterResource(R.drawable.ic_close), contentDescription = null, tint = Color.White)
            }
        }
    }
}
