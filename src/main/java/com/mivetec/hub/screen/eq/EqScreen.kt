/*
 * Builds the equalizer screen: a device preview with battery levels, a card that plots the current
 * band levels as a line chart, and a card of vertical sliders with their labels. Slider positions
 * live in the progress states of the view model's items. Each MySlider writes into that shared
 * state and then bumps a version counter, which reruns an effect that rebuilds the chart entries
 * from the same items. The dial and background ids passed to the preview are kept in saveable
 * state, so a blank live value can fall back to the last known id or to the locally cached device
 * info. Card and slider sizes are fractions of the smallest screen width.
 */
package com.mivetec.hub.screen.eq

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.github.mikephil.charting.data.Entry
import com.ixreno.core.LeManager
import com.mivetec.hub.BackButton
import com.mivetec.hub.R
import com.mivetec.hub.screen.HubPreview
import com.mivetec.hub.screen.dashboard.BatteryPreviews
import com.mivetec.hub.ui.conpenont.BoxWithBackground
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.conpenont.VerticalSlider
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.SharedPreferencesUtils

@Composable
fun EqScreen(navController: NavController) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // smallestScreenWidthDp is the same in both orientations, so every size derived from it below
    // stays fixed when the device rotates.
    val screenWidthDp = LocalConfiguration.current.smallestScreenWidthDp.toFloat()
    val viewModel: EqViewModel = viewModel()
    val deviceState by viewModel.deviceState.collectAsStateWithLifecycle()
    // The device type comes straight from the shared LeManager flow, not from the view model's
    // device state.
    val fixedDeviceType by LeManager.data.deviceType.collectAsStateWithLifecycle()

    val liveDialId = deviceState.dialIdHexString()
    val liveImageId = deviceState.backgroundId.toString()

    // 记住最近一次的表盘 id 与背景 id
    val stableDialId = rememberSaveable { mutableStateOf(liveDialId) }
    // Both start from the live values of the first composition and survive configuration changes,
    // so an id seen once is kept when the live value later goes blank.
    val stableImageId = rememberSaveable { mutableStateOf(liveImageId) }

    // 实时值为空时回退到本地缓存的设备信息
    LaunchedEffect(liveDialId, liveImageId) {
        // Runs on first composition and whenever either live id changes; the cache is read each
        // time, even when both live values are present.
        val dev = SharedPreferencesUtils.getDeviceInfo(context)
        val dialIdCached = dev?.dialId ?: ""
        val imageIdCached = dev?.imageId?.toString() ?: ""
        // A non-blank live value always wins. The cache is used only when the live value is blank
        // and nothing has been remembered yet, so the cache never overwrites an id already
        // remembered. Example: live blank, remembered blank, cache X gives X; live blank,
        // remembered Y, cache X keeps Y.
        if (liveDialId.isNotBlank()) stableDialId.value = liveDialId else if (stableDialId.value.isBlank() && dialIdCached.isNotBlank()) stableDialId.value = dialIdCached
        // Same precedence as for the dial id: live value, then the remembered value, then the
        // cache.
        if (liveImageId.isNotBlank()) stableImageId.value = liveImageId else if (stableImageId.value.isBlank() && imageIdCached.isNotBlank()) stableImageId.value = imageIdCached
    }
    // 使用 Entry 存储数据点
    val version = remember { mutableLongStateOf(0L) }
    // Starts empty, so the chart stays hidden until the effect below has run at least once.
    val lineData = remember { mutableStateOf<List<Entry>>(emptyList()) }
    // 刷新UI标签，生成折线图
    LaunchedEffect(version.longValue) {
        // Keyed on the version, so it runs once with 0 on entry and again after each slider change
        // stores a new timestamp. It reads the items' current progress, so the chart follows the
        // sliders. Example: the third item at progress 40 becomes the point (2, 0.4).
        lineData.value = viewModel.items.mapIndexed { index, item ->
            // 使用 index 作为横坐标，progress 作为纵坐标
            Entry(
                index.toFloat(),
                item.progress.floatValue / 100f
            )
        }
    }
    BoxWithBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            Spacer(modifier = Modifier.height(135.dp))


            // 预览区域：居中显示当前设备与电量
            DevicePreviews(
                fixedDeviceType,
                stableDialId.value.ifBlank { liveDialId },
                stableImageId.value.ifBlank { liveImageId }
            )
            // The left, right and box battery levels come from the same device state as the live
            // ids.
            BatteryPreviews(deviceState.leftBattery, deviceState.rightBattery, deviceState.boxBattery)


            // 顶部大图区域
            MyCard(
                modifier = Modifier
                    .size(0.893f * screenWidthDp.dp, 0.3227f * screenWidthDp.dp)
                    .align(Alignment.CenterHorizontally),
                onTap = {},
                color = LocalExtendedColors.current.myCardBackground,
            ) {
                // Stacks the background image under the chart column; the image is declared first,
                // so it is drawn behind.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart // 放到左上角
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.con_eq_bg_small),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Takes all the height left after the label row, so the chart fills the
                        // rest of the card.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            // Skips the chart while there are no entries. This covers the first
                            // frame, before the effect fills lineData, and an empty item list.
                            if (lineData.value.isNotEmpty()) {
                                EqLineChart(
                                    modifier = Modifier.fillMaxSize(),
                                    entries = lineData.value
                                )
                            }
                        }
                        // Three fixed labels with equal weights split the width into thirds,
                        // whatever the number of items the chart plots.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = stringResource(R.string.bass),
                                Modifier.weight(1f),
                                color = LocalExtendedColors.current.cardArrowIconColor,
                                fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                                textAlign = TextAlign.Center,
                            )
                            Text(
                                text = stringResource(R.string.midrange),
                                Modifier.weight(1f),
                                color = LocalExtendedColors.current.cardArrowIconColor,
                                fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                                textAlign = TextAlign.Center,
                            )
                            Text(
                                text = stringResource(R.string.treble),
                                Modifier.weight(1f),
                                color = LocalExtendedColors.current.cardArrowIconColor,
                                fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
            // On a 375dp smallest width, each slider is 0.048 × 375 = 18dp wide and about 172dp
            // tall. Each gap is 13dp wide with the same height, so the gap's dot column spans the
            // slider's full height.
            val sliderSize = DpSize(
                width = 0.048f * screenWidthDp.dp,
                height = 0.45866665f * screenWidthDp.dp
            )
            val spacerSize = DpSize(
                width = 0.034666665f * screenWidthDp.dp,
                height = 0.45866665f * screenWidthDp.dp
            )
            // Uses 89.3% of the column width, while the chart card above uses 0.893 of the
            // smallest screen width; the two match only when the column is exactly that wide.
            MyCard(
                modifier = Modifier
                    .fillMaxWidth(0.893f)
                    .align(Alignment.CenterHorizontally),
                onTap = {},
                color = LocalExtendedColors.current.myCardBackground,
            ) {
                // Example: on a 375dp smallest width, the padding is 0.050666668 × 375 = 19dp on
                // every side.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(0.050666668f * screenWidthDp.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {

                        // Sliders alternate with EqSpacer gaps, and no gap follows the last item,
                        // so n items give n − 1 gaps. The callback only bumps the version, because
                        // the slider has already written its value into the item.
                        viewModel.items.forEachIndexed { index, eqItem ->
                            MySlider(eqItem, sliderSize, onValueChange = {
                                version.longValue = System.currentTimeMillis()
                            })
                            // 每个滑块之间放置Spacer
                            if (index != viewModel.items.lastIndex) {
                                EqSpacer(spacerSize)
                            }
                        }
                    }
                    // SpaceBetween pins the first key to the left edge and the last to the right
                    // and spreads the rest evenly; the labels are not aligned to slider positions.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Absolute.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        viewModel.items.forEach { eqItem ->
                            Text(
                                text = eqItem.key,
                                fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                                color = LocalExtendedColors.current.cardArrowIconColor
                            )
                        }
                    }
                }
            }
        }

        // 顶部标题栏（透明）
        CenterAlignedTopAppBar(
            title = { Text(text = "") },
            navigationIcon = { BackButton(navController) },
            actions = {},
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent
            )
        )
    }
}

/**
 * Declared on ColumnScope so it can use align to centre itself in the parent column; the preview
 * gets an empty click handler.
 */
@Composable
private fun ColumnScope.DevicePreviews(type: String, dialId: String, imageId: String) {
    Row(
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        HubPreview(type, dialId, imageId) {}
    }
}

/**
 * Binds one VerticalSlider to an item's progress state. The state object is taken from the item
 * once and remembered, so the slider writes into the same state the view model's item holds.
 */
@Composable
private fun MySlider(
    item: EqItem,
    size: DpSize,
    onValueChange: () -> Unit
) {
    val progress = remember { item.progress }
    // Rebuilt only when onValueChange changes. The value is stored before onValueChange runs, so
    // the chart effect triggered by that call reads the new level.
    val currentOnProgressChange: (Float) -> Unit = remember(onValueChange) {
        { value ->
            progress.floatValue = value
            onValueChange()
        }
    }
    // Width and height come from the shared slider size, so all sliders match.
    VerticalSlider(
        value = progress.floatValue,
        onValueChange = currentOnProgressChange,
        width = size.width,
        height = size.height
    )
}

/**
 * Draws the vertical column of dots placed between two sliders.
 */
@Composable
private fun EqSpacer(size: DpSize) {
    // Inside the draw lambda, size still refers to the DpSize parameter, because a parameter
    // shadows the DrawScope's own size. This is why the Dp values are converted with toPx.
    Canvas(modifier = Modifier.size(size)) {
        // Example at 13dp width: 13 × 5 / 13 = 5dp, so startX = (13 − 5) / 2 = 4dp, placing the
        // dots 4dp from the left edge.
        val sliderHeight =
            size.width * 5f / 13f

        val startX = ((size.width - sliderHeight) * 0.5f).toPx()

        // Spacing between dots
        val stepX = (size.height / 4f).toPx()
        // With five dots and a step of height / 4, the dots sit at 0, ¼, ½, ¾ and the full height,
        // so the first touches the top edge and the last the bottom. Example: a 172dp height gives
        // a 43dp step.
        val dotCount = 5

        // Draw each dot
        repeat(dotCount) { index ->
            val startY = index * stepX
            // Start and end are the same point, so this zero-length segment, with a round cap and
            // a 1dp stroke, leaves a small round dot.
            drawLine(
                color = Color.LightGray,
                start = Offset(startX, startY),
                end = Offset(startX, startY),
                strokeWidth = 1.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }
}
