/*
 * Renders the find-device screen and a find-device card. The NavController version reads the
 * device type and the dial and background ids from the LeManager flows and keeps the ids in
 * saveable state, falling back to the saved device info. It loads a PreviewModel for those ids and
 * shows left and right earbud images with play/stop toggles that send a FindAction and the new
 * toggle value to the activity's DashboardViewModel. The first LaunchedEffect fills the cached
 * ids, which give the effective ids that key the second effect, so a change in either id reloads
 * the preview. The ColumnScope overload draws a card sized from the smallest screen width and
 * hands its own earbud flags, with setters, to cardConstraintContent.
 */
package com.mivetec.hub.screen.dashboard

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.ixreno.core.LeManager
import com.mivetec.core.message.FindAction
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.screen.EarbudPreviewSlot
import com.mivetec.hub.screen.HubPreview
import com.mivetec.hub.screen.PreviewModel
import com.mivetec.hub.screen.loadPreviewModel
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.SharedPreferencesUtils

/**
 * Tag for the start and end log lines written each time the preview model is loaded.
 */
private const val FIND_DEVICE_PREVIEW_LOG = "FindDevicePreview"

@Composable
fun FindDeviceCard(controller: NavController) {
    // The cast to ComponentActivity below needs this composable to run where LocalContext is that
    // activity; any other context type makes the cast throw ClassCastException.
    val localContext = LocalContext.current
    // The dashboard's activity-scoped instance, so no second reconnect loop starts here.
    val viewModel = viewModel<DashboardViewModel>(localContext as ComponentActivity)
    // Toggle flags for the left and right play/stop buttons. They are plain remember, not
    // rememberSaveable, so they go back to false when the screen leaves composition or is
    // recreated, whatever was last sent to the view model.
    val leftSelected = remember { mutableStateOf(false) }
    val otherSelected = remember { mutableStateOf(false) }
    val hubSelected = remember { mutableStateOf(false) }
    val configuration = LocalConfiguration.current
    // Earbud image size scales with the smallest screen width: at 360dp the width is 360 × 0.176 =
    // 63.36dp and the height is 63.36 × 0.72 ≈ 45.6dp.
    val smallScreenWidthDp = configuration.smallestScreenWidthDp
    val baseWidth = smallScreenWidthDp.dp

    val earbudOutWidth = baseWidth * 0.176f
    val earbudOutHeight = earbudOutWidth * 0.72f
    // Stays null until the first load finishes, and while it is null neither earbud column draws
    // anything.
    val previewModel = remember { mutableStateOf<PreviewModel?>(null) }
    val deviceState by LeManager.data.deviceState.collectAsStateWithLifecycle()
    val deviceType by LeManager.data.deviceType.collectAsStateWithLifecycle()
    val bleDialId = deviceState.dialIdHexString()
    val bleImageId = deviceState.backgroundId.toString()
    // Seeded with the live value at first composition and kept across configuration changes; the
    // effect below updates these caches afterwards.
    val cachedDialId = rememberSaveable { mutableStateOf(bleDialId) }
    val cachedImageId = rememberSaveable { mutableStateOf(bleImageId) }
    // A blank cache falls back to the live value, so with cache "" and live "0A" the effective
    // dial id is "0A".
    val effectiveDialId = cachedDialId.value.ifBlank { bleDialId }
    val effectiveImageId = cachedImageId.value.ifBlank { bleImageId }

    // Prefer the live BLE values; fall back to the saved device info when nothing is cached yet
    LaunchedEffect(bleDialId, bleImageId) {
        // Re-read on every run of this effect; a missing saved device gives empty strings through
        // the safe calls and orEmpty, so it never fills the cache.
        val savedDevice = SharedPreferencesUtils.getDeviceInfo(localContext)
        val prefsDialId = savedDevice?.dialId.orEmpty()
        val prefsImageId = savedDevice?.imageId?.toString().orEmpty()

        // A non-blank live value always wins. Saved values only fill an empty cache, so once an id
        // is cached a later blank live value leaves it unchanged rather than clearing it.
        if (bleDialId.isNotBlank()) {
            cachedDialId.value = bleDialId
        } else if (cachedDialId.value.isBlank() && prefsDialId.isNotBlank()) {
            cachedDialId.value = prefsDialId
        }

        if (bleImageId.isNotBlank()) {
            cachedImageId.value = bleImageId
        } else if (cachedImageId.value.isBlank() && prefsImageId.isNotBlank()) {
            cachedImageId.value = prefsImageId
        }
    }

    // Keyed on the effective ids, not the raw live ones, so a cache update that changes what is
    // shown also triggers a reload. The same joined key, for example "type|0A|3", is passed as the
    // cache key.
    LaunchedEffect(deviceType, effectiveDialId, effectiveImageId) {
        val previewRequestKey = "$deviceType|$effectiveDialId|$effectiveImageId"
        AppLogUtils.d(FIND_DEVICE_PREVIEW_LOG, "load start key=$previewRequestKey")
        // The previous model, or a default PreviewModel on the first run, is passed as the base
        // for the loader. LaunchedEffect cancels this block when its keys change, so an outdated
        // load is assigned only if it completes before then.
        val result = loadPreviewModel(
            context = localContext,
            cacheKey = previewRequestKey,
            type = deviceType,
            dialId = effectiveDialId,
            currentModel = previewModel.value ?: PreviewModel(),
            scene = "FindDevice"
        )
        // Assigning the model recomposes both earbud slots with the new images and fallback
        // resources.
        previewModel.value = result.model
        AppLogUtils.d(
            FIND_DEVICE_PREVIEW_LOG,
            "load end layoutReady=${result.layoutReady} productCode=${result.model.productCode}"
        )
    }


    ColumnBackgroundDark(
        navController = controller
    ) {
        // The bar container is transparent so the dark column background shows through, and the
        // back button uses onBackground at 80% alpha.
        CenterAlignedTopAppBar(
            title = {},
            navigationIcon = {
                BackButtonLight(
                    controller,
                    MaterialTheme.colorScheme.onBackground.copy(
                        alpha = 0.8f
                    )
                )
            },
            actions = {},
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent
            )
        )
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(0.9f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(id = R.string.find_device_tip),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                    textAlign = TextAlign.Center
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The hub preview gets the effective ids directly rather than the loaded model,
                // and it has a no-op click handler.
                HubPreview(
                    deviceType,
                    effectiveDialId,
                    effectiveImageId,
                    {}
                )
            }
            Spacer(Modifier.height(30.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth(1f)
                    .padding(
                        start = 30.dp,
                        end = 30.dp,
                        bottom = 30.dp
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The left column takes half the row width minus 40dp end padding, and the right
                // column fills the rest after 40dp start padding, leaving an 80dp gap between the
                // earbuds.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .fillMaxWidth(0.5f)
                        .padding(end = 40.dp)
                ) {
                    // The bottom content stacks the side label and then the toggle button under
                    // the earbud image.
                    previewModel.value?.let {
                        EarbudPreviewSlot(
                            imageModel = it.headphoneLeft,
                            fallbackRes = it.leftDefault,
                            imageModifier = Modifier
                                .size(earbudOutWidth, earbudOutHeight),
                            imageContentScale = ContentScale.Fit,
                            errorTag = "FindDevice.left",
                            bottomContent = {
                                Spacer(Modifier.height(12.dp))
                                Image(
                                    painter = painterResource(R.drawable.con_icon_earphones_l),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(38.dp, 24.dp)
                                        .padding(start = 14.dp),
                                    contentScale = ContentScale.FillBounds
                                )
                                Spacer(Modifier.height(12.dp))
                                Image(
                                    painter = painterResource(
                                        if (leftSelected.value) R.drawable.stop_circle_fill else R.drawable.con_icon_seek_play
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .clickable {
                                            // The flag is flipped before the call, so the value
                                            // sent is the state after the tap: true while the stop
                                            // icon is shown, false once it goes back to play.
                                            leftSelected.value = !leftSelected.value
                                            viewModel.onFind(FindAction.LEFT, leftSelected.value)
                                        }
                                        .size(58.dp, 52.dp)
                                        .padding(start = 6.dp),
                                    contentScale = ContentScale.FillBounds
                                )
                            }
                        )
                    }
                }
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 40.dp)
                ) {
                    previewModel.value?.let {
                        EarbudPreviewSlot(
                            imageModel = it.headphoneRight,
                            fallbackRes = it.rightDefault,
                            imageModifier = Modifier
                                .size(earbudOutWidth, earbudOutHeight),
                            imageContentScale = ContentScale.Fit,
                            errorTag = "FindDevice.right",
                            bottomContent = {
                                Spacer(Modifier.height(12.dp))
                                Image(
                                    painter = painterResource(R.drawable.con_icon_earphones_r),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(38.dp, 24.dp)
                                        .padding(end = 14.dp),
                                    contentScale = ContentScale.FillBounds
                                )
                                Spacer(Modifier.height(12.dp))
                                Image(
                                    painter = painterResource(
                                        if (otherSelected.value) R.drawable.stop_circle_fill else R.drawable.con_icon_seek_play
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .clickable {
                                            // The right toggle has its own flag, so the left and
                                            // right actions can be active at the same time.
                                            otherSelected.value = !otherSelected.value
                                            viewModel.onFind(FindAction.RIGHT, otherSelected.value)
                                        }
                                        .size(52.dp, 52.dp),
                                    contentScale = ContentScale.FillBounds
                                )
                            }
                        )
                    }
                }
            }
            // The caution bar is fixed at 48dp high inside 20dp side margins, so the text is
            // capped at two lines with a 13sp line height to fit.
            Row(
                modifier = Modifier
                    .fillMaxWidth(1f)
                    .height(48.dp)
                    .padding(horizontal = 20.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(LocalExtendedColors.current.myCardBackground),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = Modifier.width(12.dp))
                Icon(
                    painterResource(R.drawable.con_icon_notion),
                    contentDescription = null,
                    modifier = Modifier
                        .size(18.dp),
                    tint = Color.Unspecified
                )
                Text(
                    text = stringResource(id = R.string.find_device_caution),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 4.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                    fontWeight = FontWeight.W400,
                    lineHeight = 13.sp,
                    maxLines = 2
                )
            }
        }
    }

}

/**
 * Declared on ColumnScope so the card can call align(CenterHorizontally) on its parent column.
 */
@Composable
fun ColumnScope.FindDeviceCard(
    onAction: (FindAction, Boolean) -> Unit
) {
    val configuration = LocalConfiguration.current
    val smallScreenWidthDp = configuration.smallestScreenWidthDp
    // The card width is 335/375 of the smallest screen width: 375dp gives 335dp and 360dp gives
    // 321.6dp.
    val baseWidth = smallScreenWidthDp * 335f / 375f
    val wD = baseWidth.dp
    val hD = smallScreenWidthDp.dp * 226f / 375f

    var switchString by remember {
        mutableStateOf(false)
    }
    // The earbud flags are owned here and handed down with setter lambdas, so whatever calls those
    // setters causes this card to recompose with the new values.
    var earBudLeftBoolean by remember {
        mutableStateOf(false)
    }
    var earBudRightBoolean by remember {
        mutableStateOf(false)
    }
    MyCard(
        modifier = Modifier.width(wD).align(Alignment.CenterHorizontally)
    ) {
        ConstraintLayout(
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // The arguments are positional: the switch flag, the action callback, then a value and
            // a setter for each of the left and right earbuds.
            cardConstraintContent(switchString, onAction,
                earBudLeftBoolean, {
                    earBudLeftBoolean = it
                },
                earBudRightBoolean, {
                    earBudRightBoolean = it
                })
        }
    }
}
