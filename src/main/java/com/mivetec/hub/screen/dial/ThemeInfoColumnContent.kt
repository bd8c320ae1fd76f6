/*
 * Builds a wallpaper dial detail screen as a ColumnScope extension and keeps no state of its own:
 * everything it shows comes from the State objects and values it is given. The name, logo and
 * description come from dialInfoState, and the meta line, download count, tags and footer each
 * have their own state. The offer in pay drives both the price button and the payment dialog. Most
 * actions pass these same MutableState objects on to onPriceClick, onVipFreeClick,
 * requestOtherWallpaperDetail and onPayMethodSelected, and the screen recomposes when those write
 * back. Two independent overlays follow the layout: a set-progress dialog while showSheet is true
 * and a payment dialog while item is true.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import androidx.paging.compose.LazyPagingItems
import coil3.compose.AsyncImage
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.screen.user.MemberPayOrderDialog
import com.mivetec.hub.screen.user.PayMethod
import com.mivetec.hub.ui.theme.HubDialTextStyles
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.CoroutineScope

// Detail page content: top bar, preview, offer buttons, other wallpapers and the set/pay dialogs.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.ThemeInfoColumnContent(
    showSheet: State<Boolean>,
    setUiState: State<SetDialState>,
    model: DialStoreViewModel,
    priceMode: Int,
    scope: CoroutineScope,
    context: Context,
    selectedDialIdState: State<String>,
    controller: NavController,
    unavailableMessage: String,
    tapApplyOnState: MutableState<Boolean>,
    dialInfoState: MutableState<DialData?>,
    deviceInfo: MutableState<DeviceInfo?>,
    topBarMenuState: MutableState<Boolean>,
    c: Color,
    dialDetailBg: Color,
    dialInfo: MutableState<String?>,
    downloadCountState: MutableState<Int>,
    model_item_tags: MutableState<List<String>>,
    model_item_footer: MutableState<String?>,
    string: String,
    pay: MutableState<DialMarketOffer>,
    purchaseFlag: Boolean,
    detailResolvedItem: MutableState<DialData?>,
    detailAlreadyPaid: MutableState<Boolean>,
    item: MutableState<Boolean>,
    actionText: String,
    relatedUi: LazyPagingItems<DialData>,
    marketOffers: MutableState<Map<String, DialMarketOffer>>,
    connectionState: State<*>,
    orderProductId: MutableState<Int?>,
    orderSyncLoading: MutableState<Boolean>,
    payLoading: MutableState<Boolean>,
) {
    // The title slot is left empty and the title text goes into the navigation slot instead, so it
    // sits on the left next to the back arrow rather than centred. The menu actions and their
    // shared states are delegated to TopAppBarActions.
    CenterAlignedTopAppBar(
        title = {},
        navigationIcon = {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // popBackStack returns to the previous destination; when nothing can be popped,
                // NavController returns false and the screen stays.
                IconButton(onClick = { controller.popBackStack() }) {
                    Icon(
                        painter = painterResource(com.mivetec.hub.R.drawable.back1),
                        contentDescription = "返回",
                        tint = MaterialTheme.colorScheme.onBackground
                    )
                }
                // The same title resource is reused below as the fallback for the dial name and
                // for the pay dialog's title.
                Text(
                    text = stringResource(id = com.mivetec.hub.R.string.dial_wallpaper_detail_title),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = HubDialTextStyles.navBarTitle20,
                )
            }
        },
        actions = {
            TopAppBarActions(context, unavailableMessage, scope, tapApplyOnState, dialInfoState, deviceInfo, topBarMenuState)
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
        )
    )

    // The Box takes all the height left under the top bar; its only child is the Column below.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The 12dp spacedBy applies between every direct child: the preview, the note lines and
        // the bottom sheet.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // When there is no dial or no logo, an empty model is passed, and the fixed-size
            // bordered frame below is still laid out.
            val logoUrl = dialInfoState.value?.logo ?: ""
            // The size is measured before the padding, so the 10dp top padding is taken inside the
            // 144dp height: the bordered, clipped image area is 256 by 134dp. The border and the
            // clip use the same 16dp radius, so the outline follows the cropped corners.
            AsyncImage(
                model = logoUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(256.dp, 144.dp)
                    .padding(top = 10.dp)
                    .border(
                        border = BorderStroke(1.dp, c),
                        shape = RoundedCornerShape(16.dp)
                    )
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop
            )
            // The two note lines are stacked only 2dp apart, tighter than the 12dp spacing of the
            // outer column, and both are drawn at 75% alpha.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(id = com.mivetec.hub.R.string.dial_preview_note_line1),
                    color = LocalExtendedColors.current.cardArrowIconColor.copy(alpha = 0.75f),
                    style = HubDialTextStyles.previewNote14,
                )
                Text(
                    text = stringResource(id = com.mivetec.hub.R.string.dial_preview_note_line2),
                    color = LocalExtendedColors.current.cardArrowIconColor.copy(alpha = 0.75f),
                    style = HubDialTextStyles.previewNote14,
                )
            }
            // weight(1f) makes this sheet fill whatever height is left in the parent column after
            // the preview and notes. The top padding comes before the clip, so the gap above the
            // sheet is 12dp of spacing plus 12dp of padding, 24dp in total. The clip comes before
            // the background, so the background is drawn with the 32dp rounded top corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 12.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 32.dp,
                            topEnd = 32.dp,
                            bottomStart = 0.dp,
                            bottomEnd = 0.dp
                        )
                    )
                    .background(
                        dialDetailBg
                    ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Falls back to the generic detail title while dialInfoState is null or the
                    // dial has no name.
                    Text(
                        text = dialInfoState.value?.name ?: stringResource(id = R.string.dial_wallpaper_detail_title),
                        color = MaterialTheme.colorScheme.onBackground,
                        style = HubDialTextStyles.detailTitle18,
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Uses the separate dialInfo text state, not a field of dialInfoState, and
                    // shows "--" while it is null.
                    val dialStoreMetaUi =
                        dialInfo.value ?: "--"
                    Text(
                        text = dialStoreMetaUi,
                        color = LocalExtendedColors.current.cardArrowIconColor,
                        style = HubDialTextStyles.metaTitle16,
                    )
                    // The Int in downloadCountState is passed as the format argument of the string
                    // resource, so the count is shown however that resource places it.
                    Text(
                        modifier = Modifier.padding(start = 20.dp),
                        text = stringResource(
                            id = com.mivetec.hub.R.string.dial_download_count_format,
                            downloadCountState.value
                        ),
                        color = LocalExtendedColors.current.cardArrowIconColor,
                        style = HubDialTextStyles.metaTitle16,
                    )
                }
                // Tags (如果有)
                if (model_item_tags.value.isNotEmpty()) {
                    // FlowRow wraps the tags onto as many lines as needed, with 8dp gaps both
                    // across and between lines.
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Tags are shown in list order with no de-duplication, so a repeated tag
                        // produces two chips.
                        model_item_tags.value.forEach { tag ->
                            OutlinedCard(
                                shape = RoundedCornerShape(8.dp),
                                border = BorderStroke(1.dp, c)
                            ) {
                                Text(
                                    text = tag,
                                    modifier = Modifier.padding(
                                        horizontal = 12.dp,
                                        vertical = 2.dp
                                    ),
                                    color = LocalExtendedColors.current.cardArrowIconColor.copy(
                                        alpha = 0.8f
                                    ),
                                    style = HubDialTextStyles.cardCaption14,
                                )
                            }
                        }
                    }
                }

                // 描述
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 2.dp, bottom = 6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    // A 1dp divider drawn in the border colour c, full width inside the 16dp side
                    // padding.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(color = c),
                    )

                    // The description is chosen in order of precedence: a non-blank footer, then
                    // the dial's non-blank descr, then the default resource. takeIf { isNotBlank }
                    // treats a whitespace-only footer the same as null. For example, a footer of "
                    // " with a descr of "Night" shows "Night".
                    val descrText = model_item_footer.value?.takeIf { it.isNotBlank() }
                        ?: dialInfoState.value?.descr?.takeIf { it.isNotBlank() }
                        ?: stringResource(id = R.string.dial_default_description)
                    // The text is capped at two lines and any overflow is ellipsised, so a long
                    // description cannot push the buttons down.
                    Text(
                        text = descrText,
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp),
                        color = LocalExtendedColors.current.cardArrowIconColor.copy(alpha = 0.8f),
                        style = HubDialTextStyles.detailBody14,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // 价格/操作按钮
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Because the when is used as an expression, it must cover every
                    // DialMarketOfferKind, so a new kind has to be given a label here before this
                    // compiles.
                    val priceText = when (pay.value.kind) {
                        DialMarketOfferKind.PAID -> {
                            // formatOfferPriceText takes priceMode, so the same offer can read
                            // differently depending on the price mode the caller passes.
                            formatOfferPriceText(pay.value, priceMode)
                        }

                        DialMarketOfferKind.FREE -> {
                            // Free offers show the caller-supplied string label rather than a
                            // formatted price.
                            string
                        }

                        DialMarketOfferKind.INSTALL -> {
                            // Install offers are priced like a paid offer without a price
                            val fallback = DialMarketOffer(DialMarketOfferKind.PAID)
                            formatOfferPriceText(fallback, priceMode)
                        }
                    }

                    // This inner row adds 20dp on each side on top of the outer row's 16dp, so the
                    // buttons are inset 36dp from the sheet edges. With weight(1f) each, they
                    // split the remaining width equally around the 12dp gap.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Both buttons read the same flag, so neither can be tapped while
                        // setUiState reports an update in progress. The dialog's dismiss guard
                        // below reads the same flag.
                        val isSetting = setUiState.value.isUpdating
                        // Buy handling receives the already-paid flag and item, which opens the pay
                        // dialog, so the decision between install and payment stays in onPriceClick.
                        Button(
                            onClick = {
                                onPriceClick(
                                    purchaseFlag, selectedDialIdState, context, unavailableMessage, model, priceMode,
                                    detailResolvedItem, dialInfoState, pay, detailAlreadyPaid, item
                                )
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !isSetting,
                            // 统一圆角样式
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF2C313A),
                                contentColor = Color(0xFFFAFCFF)
                            )
                        ) {
                            // The label colour repeats the button's content colour explicitly.
                            // maxLines 1 with ellipsis keeps a long price on a single line.
                            Text(
                                text = priceText,
                                color = Color(0xFFFAFCFF),
                                style = HubDialTextStyles.metaTitle16,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // Set handling shares the resolved detail dial with the buy path, so both
                        // queue the same dial.
                        Button(
                            onClick = {
                                onVipFreeClick(
                                    purchaseFlag, selectedDialIdState, context, unavailableMessage, model, controller,
                                    detailResolvedItem, dialInfoState
                                )
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !isSetting,
                            // 统一圆角样式
                            shape = RoundedCornerShape(8.dp),
                        ) {
                            // The second button keeps the default theme button colours, and only
                            // its label is forced to white.
                            Text(
                                text = actionText,
                                color = Color.White,
                                style = HubDialTextStyles.metaTitle16,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }

                // Other wallpapers section
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The section title and its underline take half the row's width, so the
                    // gradient underline is half the row wide.
                    Column(
                        modifier = Modifier.fillMaxWidth(0.5f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = stringResource(id = com.mivetec.hub.R.string.dial_other_wallpapers),
                            color = MaterialTheme.colorScheme.onBackground,
                            style = HubDialTextStyles.sectionTitle16Bold,
                        )
                        // A 3dp bar whose gradient runs from full primary colour, through 30%
                        // alpha, to fully transparent across its width. This makes the underline
                        // fade out toward the right.
                        Box(modifier = Modifier
                            .fillMaxWidth()
                            .offset(y = 0.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .height(3.dp)
                            .background(
                                brush = Brush.horizontalGradient(
                                    colors = listOf(
                                        MaterialTheme.colorScheme.primary,
                                        MaterialTheme.colorScheme.primary.copy(alpha = 0.3f),
                                        MaterialTheme.colorScheme.primary.copy(alpha = 0f)
                                    )
                                )
                            ))

                    }
                }

                // 使用 Row + weight 来保证等分布局
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = 16.dp,
                            end = 16.dp,
                            bottom = 0.dp
                        ),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Exactly three slots are always emitted. Index i is read only when it is
                    // below itemCount. Reading through relatedUi[i] (rather than peek) is what
                    // signals paging to load more items. A slot returns null for a placeholder
                    // item or when the index is past itemCount.
                    for (i in 0 until 3) {
                        // If itemCount is 2, slot 2 gets d = null and becomes a Spacer. Every slot
                        // still weighs 1f, so each card stays one third of the row width minus the
                        // two 8dp gaps.
                        val d =
                            if (i < relatedUi.itemCount) relatedUi[i] else null
                        if (d != null) {
                            // 触发加载
                            val relatedDialId = d.dialId
                            // The device type is null until deviceInfo is filled in, and it is
                            // passed to the request as it stands.
                            val relatedDeviceType =
                                deviceInfo.value?.deviceType
                            // The effect is keyed on the dial id and the device type. It runs when
                            // the card first appears and is cancelled and restarted when either
                            // key changes, for example when deviceInfo arrives after the card.
                            // Plain recomposition with the same keys does not repeat the request.
                            // d itself is not a key.
                            LaunchedEffect(relatedDialId, relatedDeviceType) {
                                // The request is given marketOffers, and the card reads its offer
                                // from that same map below, so a new entry shows up on the next
                                // recomposition.
                                requestOtherWallpaperDetail(relatedDialId, relatedDeviceType, d, marketOffers, context)
                            }
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .padding(horizontal = 0.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The log line records the tapped dial's id, name and
                                            // logo under the OtherWallpaperIO tag.
                                            AppLogUtils.d(
                                                "OtherWallpaperIO",
                                                "click other wallpaper: watchFaceId=${d.dialId} name=${d.name} logo=${d.logo}"
                                            )
                                            // The tapped dial is stored in SharedPreferences and
                                            // in the view model before any navigation happens.
                                            SharedPreferencesUtils.setPendingDialInfo(
                                                context,
                                                d
                                            )
                                            // Tapping the image sets pending info and reopens the
                                            // page. By contrast, the offer action below calls
                                            // setPending and stays on this screen.
                                            model.setPendingInfo(d)
                                            // popBackStack with inclusive = true removes the
                                            // current THEME_INFO entry and everything above it.
                                            // navigate then pushes a fresh one, so moving between
                                            // related dials replaces the detail page instead of
                                            // stacking copies on the back stack.
                                            controller.popBackStack("THEME_INFO", true)
                                            controller.navigate("THEME_INFO")
                                        }
                                ) {
                                    // The 6dp bottom padding sits outside the image, leaving a gap
                                    // above the name. aspectRatio 1.86 sets the height from the
                                    // width: a 100dp card gives an image about 53.8dp tall. The
                                    // border and clip share an 8dp radius.
                                    AsyncImage(
                                        model = d.logo,
                                        contentDescription = "",
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier
                                            .align(Alignment.TopStart)
                                            .padding(bottom = 6.dp)
                                            .fillMaxWidth()
                                            .aspectRatio(1.86f)
                                            .border(
                                                border = BorderStroke(1.dp, c),
                                                shape = RoundedCornerShape(8.dp)
                                            )
                                            .clip(RoundedCornerShape(8.dp))
                                    )
                                    // The comparison ignores case, so "abc" matches "ABC". A null
                                    // dialId never matches.
                                    if (selectedDialIdState.value.equals(
                                            d.dialId,
                                            ignoreCase = true
                                        )
                                    ) {
                                        // Unspecified tint keeps the drawable's own colours. The
                                        // 16dp badge is aligned to the top-end corner, over the
                                        // image.
                                        Icon(
                                            painter = painterResource(id = com.mivetec.hub.R.drawable.con_icon_selected),
                                            contentDescription = null,
                                            modifier = Modifier
                                                .align(Alignment.TopEnd)
                                                .size(16.dp),
                                            tint = Color.Unspecified
                                        )
                                    }
                                }

                                // The fixed 18dp height keeps the three cards aligned whatever the
                                // name. A missing name shows the unknown-name resource.
                                Text(
                                    text = d.name
                                        ?: stringResource(id = com.mivetec.hub.R.string.dial_unknown_name),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(18.dp),
                                    color = LocalExtendedColors.current.cardArrowIconColor,
                                    style = HubDialTextStyles.cardCaption14,
                                    textAlign = TextAlign.Center,
                                )

                                // Until requestOtherWallpaperDetail has put an entry into marketOffers for
                                // this id, or when the id is null, the card shows a default
                                // DialMarketOffer.
                                val related_offerK =
                                    relatedDialId?.let { marketOffers.value[it] }
                                        ?: DialMarketOffer()

                                // The offer action gets the card's own offer and the shared
                                // priceMode. Its click only calls model.setPending with this
                                // card's dial.
                                DialMarketOfferAction(
                                    related_offerK,
                                    priceMode,
                                    { model.setPending(d) },
                                    Modifier.fillMaxWidth()
                                )
                            }
                        } else {
                            // empty placeholder to keep weight balance
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }

        }
    }

    // Center Dialog
    if (showSheet.value) {
        // Dismiss requests, including the back press that DialogProperties allows by default, are
        // ignored while an update is running.
        val onDismiss = {
            if (!setUiState.value.isUpdating) {
                model.tryHideSheet()
            }
        }
        // Outside taps are switched off entirely during an update, while back presses still reach
        // onDismiss and are filtered by its guard.
        val allowDismiss = !setUiState.value.isUpdating
        // usePlatformDefaultWidth = false removes the platform's width limit. The full-size Box
        // can then cover the window and place the surface at the bottom centre.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                dismissOnClickOutside = allowDismiss,
                usePlatformDefaultWidth = false
            )
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Transparent),
                contentAlignment = Alignment.BottomCenter
            ) {
                // The state is read once here, and SetDialContent receives this snapshot for
                // the current composition.
                val setState = setUiState.value
                // The navigation-bar inset is applied first, then another 68dp, so the card floats
                // that far above the system bar. It is 90% of the width and at least 260dp tall.
                Surface(
                    modifier = Modifier
                        .navigationBarsPadding()
                        .padding(bottom = 68.dp)
                        .fillMaxWidth(0.9f)
                        .defaultMinSize(minHeight = 260.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    // connectionState is passed through unread here, so only SetDialContent
                    // decides what it means.
                    SetDialContent(setState, model, connectionState, context, unavailableMessage)
                }
            }
        }
    }

    // item is the visibility flag for the pay dialog. It is handed to onPriceClick above and
    // cleared by the dismiss callback below.
    if (item.value) {
        // The pay dialog formats pay.value directly. It does not use the per-kind mapping that the
        // price button applies, where an install offer is shown as a paid offer without a price.
        val priceText = formatOfferPriceText(pay.value, priceMode)
        // stringResource is composable, so every message the payment flow may need is resolved
        // here during composition and passed as plain strings to onPayMethodSelected. That handler
        // runs from a click callback outside composition.
        val waitOrderApi = stringResource(id = R.string.member_pay_wait_order_api)
        val paySuccess = stringResource(id = R.string.member_pay_success)
        val payCancelled = stringResource(id = R.string.member_pay_cancelled)
        val payPending = stringResource(id = R.string.member_pay_pending)
        val payFailed = stringResource(id = R.string.member_pay_failed)
        val payStartFailed = stringResource(id = R.string.member_pay_start_failed)
        val paypalRedirecting = stringResource(id = R.string.member_pay_paypal_redirecting)
        val paypalPollTimeout = stringResource(id = R.string.member_pay_paypal_poll_timeout)
        val paramMissing = stringResource(id = R.string.member_pay_param_missing)
        val orderCreateFailed = stringResource(id = R.string.member_order_create_failed)
        // The dialog title falls back to the generic detail title while no dial name is known.
        val dialNameForDialog = dialInfoState.value?.name ?: stringResource(id = R.string.dial_wallpaper_detail_title)
        // The dialog is always shown as visible, because the if above already controls whether it
        // is composed. The method callback passes the chosen PayMethod along with the order,
        // loading, paid and selection states, so the handler can update them.
        MemberPayOrderDialog(
            true,
            priceText,
            dialNameForDialog,
            priceMode,
            { item.value = false },
            { method: PayMethod ->
                onPayMethodSelected(
                    scope, item, context, paramMissing, orderCreateFailed, waitOrderApi, payStartFailed,
                    paypalRedirecting, paypalPollTimeout, orderProductId, orderSyncLoading, detailResolvedItem, dialInfoState,
                    paySuccess, payCancelled, payPending, payFailed, payLoading, selectedDialIdState,
                    model, detailAlreadyPaid, method
                )
            }
        )
    }
}
