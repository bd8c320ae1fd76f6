/*
 * Renders a product preview made of a background image with a foreground image laid over it, in
 * three variants: a connection card with earbud slots and battery readouts, a bare hub preview
 * that reports its foreground logo, and a dial preview that places its foreground by scaling model
 * coordinates to the measured background width. Each composable starts from the model
 * getPreviewLayoutModel returns for the type, or a theme-dependent fallback, and a LaunchedEffect
 * replaces that model once loadPreviewModel or the cloud product lookup finishes. Remembered state
 * is keyed on type, identifiers and theme, so changing any of them resets the model and reruns the
 * load. A ScreenInfo extension packs screen fields into a ProductInfo, joining width and height,
 * and the two center coordinates, with "X".
 */
package com.mivetec.hub.screen

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.composed
import coil3.compose.AsyncImage
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.ProductInfo
import com.mivetec.hub.network.CloudServiceCompat
import com.mivetec.hub.screen.dashboard.MyConnection
import com.mivetec.hub.ui.conpenont.BatteryIcon
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.utils.DeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tag shared by the trace logs in this file, including those written directly through AppLogUtils
 * rather than previewLogD.
 */
private const val PREVIEW_TRACE_TAG = "ProductPreviewTrace"
private const val PREVIEW_VERBOSE_LOG = true

/**
 * Takes a lambda so a message that interpolates whole models is built only when
 * PREVIEW_VERBOSE_LOG is set; while the flag is true, every call logs at debug level.
 */
private inline fun previewLogD(crossinline message: () -> String) {
    if (PREVIEW_VERBOSE_LOG) {
        AppLogUtils.d(PREVIEW_TRACE_TAG, message())
    }
}

/**
 * Missing nested fields fall back to 0, so a screen with no resolution yields size "0X0"; a 466 by
 * 466 resolution with center 233,233 yields size "466X466" and center "233X233". The ProductInfo
 * arguments are positional, so their order must match its constructor, and the literal empties,
 * zeros and trailing 1 are the same for every screen.
 */
fun ScreenInfo.toProductInfoForPreview(): ProductInfo {
    val centerX = wallpaper_center?.x ?: 0
    val centerY = wallpaper_center?.y ?: 0
    val resolutionWidth = resolution?.width ?: 0
    val resolutionHeight = resolution?.height ?: 0
    AppLogUtils.d(
        PREVIEW_TRACE_TAG,
        "toProductInfoForPreview: resolution.width=$resolutionWidth, resolution.height=$resolutionHeight, " +
            "resolution.name=${resolution?.name}"
    )
    val size = "${resolutionWidth}X$resolutionHeight"
    val center = "${centerX}X$centerY"
    // A value such as "80%" becomes "80"; when the scale object or its value is null, the fixed
    // default string is used instead.
    val scale = wallpaper_scale?.scale_value?.replace("%", "") ?: "25.67"
    return ProductInfo(
        center,
        scale,
        project_code ?: "",
        name ?: "",
        null,
        main_img ?: "",
        left_img ?: "",
        right_img ?: "",
        "",
        0,
        0,
        size,
        "",
        "",
        product_screen?.name ?: "",
        screen_type?.id?.toString() ?: "0",
        1
    )
}

/**
 * The foreground image may be a drawable id (Int) or a string; 0, "0" and blank strings count as
 * no image. Any other value, including null, falls to the else branch and counts as renderable.
 */
private fun Any?.hasRenderablePreviewImage(): Boolean {
    return when (this) {
        is Int -> this != 0
        is String -> isNotBlank() && this != "0"
        else -> true
    }
}

/**
 * The result depends on type alone: any non-blank type passes, whatever dialId and imageId hold.
 */
private fun hasValidDialIdentity(type: String, dialId: String, imageId: String): Boolean {
    return type.isNotBlank()
}

/**
 * Used whenever getPreviewLayoutModel(type) returns null. Dark theme takes PreviewModel's
 * defaults; light theme passes a fixed first argument plus white case and earbud drawables.
 */
private fun themedPreviewFallback(isDarkTheme: Boolean): PreviewModel {
    return if (isDarkTheme) {
        PreviewModel()
    } else {
        PreviewModel(
            "32498BFA",
            R.drawable.con_earphones_whitebox_small,
            headphoneLeft = R.drawable.con_earphones_white_left,
            headphoneRight = R.drawable.con_earphones_white_right
        )
    }
}

/**
 * Connection card for one product, callable only inside a Column. It shows the preview image,
 * flanked below by left and right earbud slots and a center column. While Connected, the slots
 * show left and right battery levels and the center shows the case level (box). Otherwise the
 * center shows a tappable status row that calls onConnect. The foreground layer is drawn only when
 * canRenderForeground holds, so a half-loaded model never shows a misplaced image.
 */
@Composable
fun ColumnScope.ProductPreview(
    type: String,
    dialId: String,
    imageId: String,
    connectionState: MyConnection,
    left: Int = 0,
    right: Int = 0,
    box: Int = 0,
    onConnect: () -> Unit,
) {
    val density = LocalDensity.current
    val context = LocalContext.current
    val batteryLowColor = Color.Red
    val configuration = LocalConfiguration.current
    val isDarkTheme = ExtendedTheme.isDarkTheme()
    val batteryOutlineColor = if (isDarkTheme) Color.White else Color(0x99141414)
    val batteryOutlineWidth = 1.dp
    // smallestScreenWidthDp does not change with orientation, so every size derived from baseWidth
    // stays fixed on rotation; a 400dp screen gives 70.4dp, a 140.8dp preview and 49.28dp earbud
    // slots.
    val baseWidth = (configuration.smallestScreenWidthDp * 0.176f).dp


    // One string used both as the load effect's key and as the loader's cacheKey; type "A", dialId
    // "1" and imageId "2" give "A|1|2".
    val previewLayoutKey = remember(type, dialId, imageId) {
        "$type|$dialId|$imageId"
    }

    // Seeds the static layout with foregroundImage zeroed, so no foreground appears until the load
    // supplies one. Because the state is keyed on type and theme, either change discards any
    // loaded model and starts over from the seed.
    val previewModel = remember(type, isDarkTheme) {
        mutableStateOf(
            getPreviewLayoutModel(type)?.copy(foregroundImage = 0) ?: themedPreviewFallback(isDarkTheme)
        )
    }
    // True only when a static layout exists for the type. Keyed on type alone, so a theme change
    // keeps the flag while previewModel is reset.
    val previewLayoutReady = remember(type) {
        mutableStateOf(getPreviewLayoutModel(type) != null)
    }
    // Tap-trace bookkeeping: 0 means no earlier tap. Together with clickCount, it feeds only the
    // log line, never the connect logic, and neither is reset while the composable stays in
    // composition.
    val lastClickTime = remember { mutableStateOf(0L) }
    val clickCount = remember { mutableStateOf(0) }
    // Written by both effects below; whichever load finishes last decides the value.
    val deviceInfo = remember { mutableStateOf<DeviceInfo?>(null) }
    val reconnectText = stringResource(R.string.reconnect)
    val connectingText = stringResource(R.string.connecting)

    // derivedStateOf tracks only state reads, so plain parameters such as type, dialId, imageId
    // and connectionState are listed as remember keys to rebuild the derivation when they change.
    val canRenderForeground by remember(
        type,
        dialId,
        imageId,
        connectionState,
        previewLayoutReady.value,
        previewModel.value.foregroundImage,
        previewModel.value.foregroundSize,
        previewModel.value.backgroundSize
    ) {
        derivedStateOf {
            val hasIdentity = hasValidDialIdentity(type, dialId, imageId)
            val model = previewModel.value
            // Both sizes must be positive on both axes; a model whose foreground size is still
            // zero keeps the foreground hidden even when connected.
            val geometryReady = previewLayoutReady.value &&
                model.backgroundSize.width > 0 && model.backgroundSize.height > 0 &&
                model.foregroundSize.width > 0f && model.foregroundSize.height > 0f
            val hasImage = model.foregroundImage.hasRenderablePreviewImage()
            // All four must hold: Connected with a foregroundImage of 0 stays false, and
            // Connecting with a full model stays false too.
            val canRender = connectionState == MyConnection.Connected && hasIdentity && geometryReady && hasImage
            previewLogD {
                "canRenderForeground=$canRender: connected=${connectionState == MyConnection.Connected}, " +
                    "identityReady=$hasIdentity(type=$type, dialId=$dialId, imageId=$imageId), " +
                    "geometryReady=$geometryReady(layoutReady=${previewLayoutReady.value}, bgSize=${model.backgroundSize}, fgSize=${model.foregroundSize}), " +
                    "hasImage=$hasImage(fgImage=${model.foregroundImage})"
            }
            canRender
        }
    }


    // Label for the status row shown while not connected; a Connected device with an empty or
    // missing name maps to "".
    val tvShow by remember(connectionState, deviceInfo.value) {
        derivedStateOf {
            when (connectionState) {
                MyConnection.Connecting -> connectingText
                MyConnection.Disconnected -> reconnectText
                MyConnection.Failed -> reconnectText
                MyConnection.Connected -> {
                    deviceInfo.value?.deviceName?.takeIf { it.isNotEmpty() }
                        ?: ""
                }
            }

        }
    }


    // Restarts on every connection change and loads only on Connected; a change before the IO call
    // returns cancels it, so a stale result is never stored.
    LaunchedEffect(connectionState) {
        if (connectionState == MyConnection.Connected) {
            deviceInfo.value = withContext(Dispatchers.IO) { loadDeviceInfo(context) }
        }
    }

    // Restarts when the identifiers or theme change and cancels the previous run, so a slower
    // earlier load cannot overwrite a newer one. Device info is loaded first because withContext
    // suspends, so the model load waits for it.
    LaunchedEffect(previewLayoutKey, isDarkTheme) {
        AppLogUtils.d(
            PREVIEW_TRACE_TAG,
            "ProductPreview.start: cacheKey=$previewLayoutKey, type=$type, dialId=$dialId, " +
                "imageId=$imageId, state=$connectionState"
        )

        // Can overwrite, or be overwritten by, the device info loaded in the Connected effect,
        // depending on which finishes last.
        deviceInfo.value = withContext(Dispatchers.IO) { loadLocalDeviceInfo(context) }

        // Passes the current model, which after a reset is the seeded static layout or fallback,
        // as the loader's starting point.
        val loadResult = loadPreviewModel(
            context = context,
            cacheKey = previewLayoutKey,
            type = type,
            dialId = dialId,
            currentModel = previewModel.value,
            scene = "ProductPreview"
        )
        previewLayoutReady.value = loadResult.layoutReady
        // Skips the write when equals reports no change.
        if (loadResult.model != previewModel.value) {
            previewModel.value = loadResult.model
        }

        AppLogUtils.d(
            PREVIEW_TRACE_TAG,
            "ProductPreview.end: fgTopLeft=${previewModel.value.foregroundTopLeft}, " +
                "fgSize=${previewModel.value.foregroundSize}, bgImage=${previewModel.value.backgroundImage}, " +
                "fgImage=${previewModel.value.foregroundImage}"
        )
    }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // backgroundSize must have positive width and height here, because aspectRatio
                    // rejects ratios that are zero, infinite or NaN. A 266 by 200 background in a
                    // 140.8dp width gives a height of about 105.9dp.
                    PreviewCenterRenderer(
                        model = previewModel.value,
                        containerModifier = Modifier
                            .width(baseWidth * 2)
                            .aspectRatio(
                                ratio = previewModel.value.backgroundSize.width.toFloat() / previewModel.value.backgroundSize.height,
                                matchHeightConstraintsFirst = false
                            ),
                        backgroundModifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12)),
                        scene = "ProductPreview",
                        backgroundContentScale = ContentScale.FillWidth,
                        renderForeground = canRenderForeground
                    )
                }
                // Each earbud slot is 70% of baseWidth; SpaceBetween pushes the two slots to the
                // edges and the center column between them.
                val fixBaseWidth = baseWidth * 0.7f
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 6.dp),
                    Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    EarbudPreviewSlot(
                        imageModel = previewModel.value.headphoneLeft,
                        fallbackRes = previewModel.value.leftDefault,
                        modifier = Modifier.width(fixBaseWidth),
                        imageModifier = Modifier.fillMaxWidth(),
                        imageContentScale = ContentScale.FillWidth
                    ) {
                        // 状态描述与电量

                        if (connectionState == MyConnection.Connected) {
                            Row(
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Every level uses batteryLowColor (red), whatever the percentage.
                                BatteryIcon(
                                    percentage = left,
                                    color = batteryLowColor,
                                    modifier = Modifier.size(width = 20.dp, height = 12.dp),
                                    strokeColor = batteryOutlineColor,
                                    strokeWidth = batteryOutlineWidth,
                                )
                                Text(
                                    text = stringResource(R.string.percentage_format, left),
                                    modifier = Modifier.padding(start = 3.dp),
                                    color = MaterialTheme.colorScheme.onBackground,
                                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                                )
                            }
                        }
                    }

                    // Connected shows a green dot and the case battery; every other state shows a
                    // tappable Bluetooth row with the tvShow label. The logo below appears in all
                    // states.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        when (connectionState) {
                            MyConnection.Connected -> {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .size(8.dp)
                                            .clip(CircleShape)
                                            .background(Color(0xFF14E044))
                                    )

                                    BatteryIcon(
                                        percentage = box,
                                        color = Color(0xFF14E044),
                                        modifier = Modifier.size(26.dp, 16.dp),
                                        strokeColor = batteryOutlineColor,
                                        strokeWidth = batteryOutlineWidth,
                                    )
                                    Text(
                                        text = stringResource(R.string.percentage_format, box),
                                        modifier = Modifier.padding(start = 3.dp),
                                        color = MaterialTheme.colorScheme.onBackground,
                                        fontSize = MaterialTheme.typography.titleSmall.fontSize
                                    )

                                }
                            }

                            else -> Row(
                                Modifier
                                    .clickable {
                                        // elapsedRealtime is monotonic, so wall-clock changes do
                                        // not distort the delta. The first tap logs -1; taps at
                                        // 10000 and 10350 ms log 350 for the second.
                                        val tapTime = SystemClock.elapsedRealtime()
                                        val delta = if (lastClickTime.value == 0L) -1L else (tapTime - lastClickTime.value)
                                        clickCount.value += 1
                                        AppLogUtils.d(
                                            "ConnectTapTrace",
                                            "ProductPreview.onConnect tap#${clickCount.value} state=$connectionState deltaMs=$delta type=$type dialId=$dialId imageId=$imageId"
                                        )
                                        // Stored before onConnect runs, so the next tap measures
                                        // from this one even if onConnect throws.
                                        lastClickTime.value = tapTime
                                        onConnect()
                                    }
                                ,
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.con_icon_bluetoot_white),
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    colorFilter = ColorFilter.tint(Color.Red)
                                )
                                Text(
                                    text = tvShow,
                                    modifier = Modifier.padding(start = 3.dp),
                                    color = MaterialTheme.colorScheme.onBackground,
                                    fontSize = MaterialTheme.typography.titleSmall.fontSize
                                )
                            }

                        }
                        // The logo takes 40% of the center column's width at 80% opacity.
                        Image(
                            painter = painterResource(R.drawable.splash_logo),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(top = 10.dp)
                                .fillMaxWidth(0.4F)
                                .alpha(0.8f),
                            contentScale = ContentScale.FillWidth,
                        )

                    }
                    // Mirror of the left slot, with the right level and right drawables.
                    EarbudPreviewSlot(
                        imageModel = previewModel.value.headphoneRight,
                        fallbackRes = previewModel.value.rightDefault,
                        modifier = Modifier.width(fixBaseWidth),
                        imageModifier = Modifier.fillMaxWidth(),
                        imageContentScale = ContentScale.FillWidth,
                    ) {
                        if (connectionState == MyConnection.Connected) {
                            Row(
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                BatteryIcon(
                                    percentage = right,
                                    color = batteryLowColor,
                                    modifier = Modifier.size(width = 20.dp, height = 12.dp),
                                    strokeColor = batteryOutlineColor,
                                    strokeWidth = batteryOutlineWidth,
                                )
                                Text(
                                    text = stringResource(R.string.percentage_format, right),
                                    modifier = Modifier.padding(start = 3.dp),
                                    color = MaterialTheme.colorScheme.onBackground,
                                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                                )
                            }

                        }
                    }
                }
            }
        }
    }
}

/**
 * Bare preview with no connection state. Until the load finishes, it reserves an empty box sized
 * like the default model. It then draws the loaded model and, when the layout is ready and the
 * foreground is renderable, passes that foreground to onLogoView as a string.
 */
@Composable
fun HubPreview(
    type: String,
    dialId: String,
    imageId: String,
    onLogoView: (logo: String) -> Unit
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val isDarkTheme = ExtendedTheme.isDarkTheme()
    val baseWidth = (configuration.smallestScreenWidthDp * 0.176f).dp

    val previewLayoutKey = remember(type, dialId, imageId) {
        "$type|$dialId|$imageId"
    }
    // Computed synchronously, so the placeholder has a size on the first frame before any load
    // returns.
    val defaultModel = remember(type, isDarkTheme) {
        getPreviewLayoutModel(type)?.copy(foregroundImage = 0) ?: themedPreviewFallback(isDarkTheme)
    }
    // Starts null and resets to null when type or theme changes, which brings back the placeholder
    // until the next load completes.
    val previewModel = remember(type, isDarkTheme) {
        mutableStateOf<PreviewModel?>(null)
    }
    val previewLayoutReady = remember(type) {
        mutableStateOf(getPreviewLayoutModel(type) != null)
    }

    // Keyed like ProductPreview's load, so changing any identifier or the theme cancels the
    // running load and starts a new one.
    LaunchedEffect(previewLayoutKey, isDarkTheme) {
        val loadResult = loadPreviewModel(
            context = context,
            cacheKey = previewLayoutKey,
            type = type,
            dialId = dialId,
            currentModel = defaultModel,
            scene = "HubPreview"
        )
        previewLayoutReady.value = loadResult.layoutReady
        previewModel.value = loadResult.model

        // 视图加载完成，显示logo
        if (previewLayoutReady.value && loadResult.model.foregroundImage.hasRenderablePreviewImage()) {
            // An Int drawable id is passed as its decimal digits, a string unchanged.
            onLogoView.invoke(loadResult.model.foregroundImage.toString())
        }
    }

    val resolvedPreview = previewModel.value
    if (resolvedPreview == null) {
        // Same width and aspect ratio as the final preview, so the page does not jump when the
        // loaded model replaces it.
        Box(
            modifier = Modifier
                .width(baseWidth * 2)
                .aspectRatio(
                    ratio = defaultModel.backgroundSize.width.toFloat() / defaultModel.backgroundSize.height,
                    matchHeightConstraintsFirst = false
                )
        )
        return
    }
    // FillBounds stretches the background to the container, unlike ProductPreview's FillWidth.
    PreviewCenterRenderer(
        model = resolvedPreview,
        containerModifier = Modifier
            .width(baseWidth * 2)
            .aspectRatio(
                ratio = resolvedPreview.backgroundSize.width.toFloat() / resolvedPreview.backgroundSize.height,
                matchHeightConstraintsFirst = false
            ),
        backgroundModifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(12)),
        scene = "HubPreview",
        backgroundContentScale = ContentScale.FillBounds
    )
}
/**
 * Draws a background from the product model with logoUrl as the foreground. The background's
 * measured pixel width is divided by 133 to get a scale, and the model's foreground offset and
 * size are multiplied by it, so the foreground keeps its place whatever width the background
 * renders at.
 */
@Composable
fun DialPreview( type: String, logoUrl: String) {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val baseWidth = (configuration.smallestScreenWidthDp * 0.176f).dp
    val isDarkTheme = ExtendedTheme.isDarkTheme()

    // Keyed only on theme, so a type change keeps the old model on screen until the new lookup
    // finishes.
    val previewModel = remember(isDarkTheme) {
        mutableStateOf(themedPreviewFallback(isDarkTheme))
    }
    // 背景图实际像素宽度与 133 的比例
    val pxScale = remember { mutableFloatStateOf(1.0f) }

    // Reruns only when type or theme changes. logoUrl is read as it stands at that moment.
    LaunchedEffect(type, isDarkTheme) {
        // 基础模型
        var loadedModel = PreviewModel(foregroundImage = logoUrl)

        // On failure, or when data is null, the model keeps only the logo foreground plus
        // PreviewModel's defaults.
        val result = CloudServiceCompat.getProductInfo(type)
        result.onSuccess { response ->
            if (response.data != null) {
                loadedModel = loadedModel.apply(response.data!!)
            }
        }

        AppLogUtils.e("TAG", "ProductPreview: $loadedModel")
        // Written after the lookup whether it failed or not, so the logo always appears once the
        // effect completes.
        previewModel.value = loadedModel
    }

    // 核心视图
    Box(
        modifier = Modifier.width(baseWidth * 2),
        contentAlignment = Alignment.TopStart
    ) {
        // 背景图
        AsyncImage(
            model = previewModel.value.backgroundImage,
            contentDescription = "",
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12))
                .onPxResolution { pxSize ->
                    pxScale.floatValue = pxSize.width.toFloat() / 133
                },
            error = painterResource(id = previewModel.value.boxDefault),
            contentScale = ContentScale.FillWidth
        )

        // 前景图
        AsyncImage(
            model = previewModel.value.foregroundImage,
            contentDescription = "",
            modifier = Modifier
                .composed {
                    // These state reads run inside composed, so a new pxScale or model recomposes
                    // this modifier. A 266px background gives scale 2.0; a 50 by 50 foreground at
                    // 40,30 becomes 100 by 100 px at 80,60, which at density 2 is 50dp at
                    // 40dp,30dp.
                    val foregroundSize = previewModel.value.foregroundSize
                    val foregroundPoint = previewModel.value.foregroundTopLeft
                    val scale = pxScale.floatValue
                    val fgSize = DpSize(
                        width = with(density) { (foregroundSize.width * scale).toDp() },
                        height = with(density) { (foregroundSize.height * scale).toDp() }
                    )
                    val topStart = DpOffset(
                        x = with(density) { (foregroundPoint.x * scale).toDp() },
                        y = with(density) { (foregroundPoint.y * scale).toDp() },
                    )
                    // Offset is applied before size, so it moves the box from the parent's
                    // top-left rather than shifting its content.
                    then(Modifier.offset(topStart.x, topStart.y).size(fgSize))
                }
                .clip(RoundedCornerShape(12)),
            contentScale = ContentScale.FillWidth
        )
    }
}
// 扩展函数：回调布局的像素尺寸
fun Modifier.onPxResolution(onSize: (IntSize) -> Unit): Modifier = composed {
    val density = LocalDensity.current
    // Remembered per callback, so the modifier reuses one listener across recompositions while
    // onSize stays the same.
    val onLayoutRectChanged = remember(onSize) {
        { coordinates: LayoutCoordinates ->
            onSize(coordinates.size)
        }
    }

    // onGloballyPositioned reports size in pixels after every layout or position change, scrolling
    // included, so onSize can run many times with the same size.
    this.onGloballyPositioned(onLayoutRectChanged)
}
