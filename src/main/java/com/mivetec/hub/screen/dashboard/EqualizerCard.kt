/*
 * Renders the dashboard's equalizer card, which shows the current EQ preset as a tinted curve
 * image with bass, midrange and treble labels, plus arrow buttons that step through presets. The
 * caller owns the state: it passes the preset list, the current preset and the connection state,
 * and gets changes back through onEqualizer and onClicks. The card never changes currentEq itself,
 * so it only moves when the caller recomposes it with a new value. Sizes scale with the device's
 * smallest screen width, and one theme-dependent color tints the background template, the curve
 * and the selector border.
 */
package com.mivetec.hub.screen.dashboard

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.mivetec.core.model.EQ
import com.mivetec.hub.R
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.LocalExtendedColors
import kotlinx.coroutines.launch

/**
 * Extension on ColumnScope because the card calls align(Alignment.CenterHorizontally), which only
 * exists inside a Column. onClicks runs on every arrow tap, and on a tap of the custom link while
 * not connected. onEqualizer receives the preset chosen by an arrow.
 */
@Composable
fun ColumnScope.EqualizerCard(
    navController: NavController,
    eqList: List<EQ>,
    currentEq: EQ,
    connectionState: MyConnection,
    showCustomEqualizer: Boolean = true,
    onClicks: () -> Unit,
    onEqualizer: (EQ) -> Unit
) {
    val configuration = LocalConfiguration.current

    // Width is scaled from a 375dp reference screen: a smallest width of 375 gives 335dp, and 360
    // gives about 321.6dp.
    val boxWidth = (configuration.smallestScreenWidthDp * 335f / 375f).dp
    // Same scaling minus a fixed 20dp. At 375 it gives 121 − 20 = 101dp, and at 360 it gives
    // 116.16 − 20 ≈ 96.2dp.
    val boxHeight = (configuration.smallestScreenWidthDp * 121f / 375f).dp - 20.dp
    val context = LocalContext.current
    // Tied to this composition, so coroutines launched from the arrow buttons are cancelled if the
    // card leaves the screen.
    val coroutineScope = rememberCoroutineScope()
    // One color, chosen by theme, tints the template, the EQ curve and the selector border, so all
    // three change together.
    val backgroundColor =
        if (ExtendedTheme.isDarkTheme()) {
            LocalExtendedColors.current.cardBackground
        } else {
            MaterialTheme.colorScheme.primaryContainer
        }
    // Read here because stringResource is composable and cannot be called inside the click lambdas
    // below.
    val operationSuccessText = stringResource(id = R.string.operation_success)
    // Keyed on currentEq, so the drawable is recomputed only when the preset changes. OFF and
    // CUSTOM both map to the same curve. Because the when is used as a value, adding an EQ entry
    // will not compile until it is mapped here.
    val musicStyleEqState by remember(currentEq) {
        derivedStateOf {
            when (currentEq) {
                EQ.OFF -> R.drawable.music_style_eq_line_normal
                EQ.COUNTRY -> R.drawable.music_style_ballad
                EQ.CLASSIC -> R.drawable.music_style_classical
                EQ.ROCK -> R.drawable.music_style_eq_line_rock
                EQ.JAZZ -> R.drawable.music_style_juzz
                EQ.POP -> R.drawable.music_style_popular
                EQ.CUSTOM -> R.drawable.music_style_eq_line_normal
            }
        }
    }

    // The card's own click handlers are empty. Only the custom link and the arrow buttons below
    // react to taps.
    MyCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .align(Alignment.CenterHorizontally)
            .clickable(onClick = {}),
        onTap = {},
        color = LocalExtendedColors.current.myCardBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header row. The title takes weight 1f, which pushes the optional custom link to the
            // right edge.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 标题
                Text(
                    text = stringResource(id = R.string.equalizer),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.titleSmall.fontSize
                )
                // The custom link is hidden entirely when showCustomEqualizer is false, so nothing
                // else on the card reaches the "EQ" route.
                if (showCustomEqualizer) {
                    // 自定义跳转
                    Row(
                        modifier = Modifier.clickable(
                            onClick = {
                                if (connectionState == MyConnection.Connected) {
                                    // Navigation to the "EQ" route happens only when
                                    // connectionState is MyConnection.Connected. In any other
                                    // state, the tap is handed to onClicks instead.
                                    navController.navigate("EQ")
                                } else {
                                    onClicks.invoke()
                                }
                            }
                        ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(id = R.string.custom),
                            color = LocalExtendedColors.current.cardArrowIconColor,
                            fontSize = MaterialTheme.typography.labelMedium.fontSize
                        )
                        Icon(
                            painter = painterResource(R.drawable.ic_arrow_right_dub),
                            contentDescription = null,
                            modifier = Modifier
                                .size(12.dp)
                                .background(Color.Transparent),
                            tint = LocalExtendedColors.current.cardArrowIconColor
                        )
                    }
                }
            }
            // Fixed-size box that stacks the background template and an overlay column. The
            // template is stretched with FillBounds to exactly boxWidth × boxHeight.
            Box(
                modifier = Modifier.size(boxWidth, boxHeight),
                contentAlignment = Alignment.TopStart
            ) {
                // 背景模板
                Image(
                    painter = painterResource(id = R.drawable.con_eq_bg_small),
                    contentDescription = null,
                    modifier = Modifier.size(boxWidth, boxHeight),
                    contentScale = ContentScale.FillBounds,
                    colorFilter = ColorFilter.tint(color = backgroundColor)
                )
                // Overlay. The curve area takes weight 1f, i.e. all height left above the label
                // row. Each of the three labels takes weight 1f, so each gets one third of the
                // width.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // 中心内容
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        // Curve is 80% of the box width and scales its height to keep its aspect
                        // ratio. It uses the same tint as the template.
                        Image(
                            painter = painterResource(id = musicStyleEqState),
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth(0.8f),
                            contentScale = ContentScale.FillWidth,
                            colorFilter = ColorFilter.tint(color = backgroundColor)
                        )
                    }
                    // 底部固定文字
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // 底部文字
                        Text(
                            text = stringResource(id = R.string.bass),
                            modifier = Modifier.weight(1f),
                            color = LocalExtendedColors.current.cardArrowIconColor,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            text = stringResource(id = R.string.midrange),
                            modifier = Modifier.weight(1f),
                            color = LocalExtendedColors.current.cardArrowIconColor,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            text = stringResource(id = R.string.treble),
                            modifier = Modifier.weight(1f),
                            color = LocalExtendedColors.current.cardArrowIconColor,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )

                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Preset selector. It is clipped and bordered with the same 30dp rounded shape, so the
            // 2dp border follows the clipped outline.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 30.dp)
                    .clip(RoundedCornerShape(30.dp))
                    .padding(bottom = 0.dp)
                    .border(
                        border = BorderStroke(2.dp, backgroundColor),
                        shape = RoundedCornerShape(30.dp)
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Lambda is remembered with every value it captures as a key, so it is rebuilt
                // whenever currentEq, the list or a callback changes. This keeps it from stepping
                // from a stale preset.
                IconButton(
                    onClick = remember(currentEq, eqList, onEqualizer, connectionState, context, coroutineScope, onClicks, operationSuccessText) {
                        {
                            // Called before any index check, so onClicks fires even when the step
                            // does nothing, for example at the first preset.
                            onClicks.invoke()
                            coroutineScope.launch {
                                if (eqList.isNotEmpty()) {
                                    // indexOf returns −1 when currentEq is not in eqList. Previous
                                    // then gives −2 and does nothing.
                                    val currentIndex = eqList.indexOf(currentEq)
                                    val newIndex = currentIndex - 1
                                    // No wrap-around. With [OFF, POP, ROCK] and current POP,
                                    // previous selects OFF. Pressing previous again at OFF does
                                    // nothing.
                                    if (newIndex >= 0 && newIndex < eqList.size) {
                                        onEqualizer(eqList[newIndex])
                                        // onEqualizer is still called when disconnected. Only the
                                        // success toast requires MyConnection.Connected.
                                        if (connectionState == MyConnection.Connected) {
                                            // 显示成功提示
                                            Toast.makeText(context, operationSuccessText, Toast.LENGTH_SHORT)
                                                .show()
                                        }
                                    }
                                }
                            }
                        }
                    },
                    modifier = Modifier.size(40.dp)
                ) {
                    EqualizerCardContent.switchLeftIcon()
                }
                // 中心文本
                Text(
                    text = stringResource(
                        id = when (currentEq) {
                            // Label mapping must cover every EQ value, because the when is passed
                            // as the string id.
                            EQ.OFF -> R.string.eq_normal
                            EQ.POP -> R.string.eq_pop
                            EQ.ROCK -> R.string.eq_rock
                            EQ.JAZZ -> R.string.eq_jazz
                            EQ.CLASSIC -> R.string.eq_classic
                            EQ.COUNTRY -> R.string.eq_country
                            EQ.CUSTOM -> R.string.eq_custom
                        }
                    ),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                    textAlign = TextAlign.Center
                )
                // Mirror of the previous button, stepping +1 and remembered with the same keys.
                IconButton(
                    onClick = remember(currentEq, eqList, onEqualizer, connectionState, context, coroutineScope, onClicks, operationSuccessText) {
                        {
                            onClicks.invoke()
                            coroutineScope.launch {
                                if (eqList.isNotEmpty()) {
                                    val currentIndex = eqList.indexOf(currentEq)
                                    // If currentEq is missing from the list, −1 + 1 = 0, so next
                                    // selects the first preset. With [OFF, POP, ROCK] and current
                                    // ROCK, index 3 fails the bounds check and nothing is
                                    // selected.
                                    val newIndex = currentIndex + 1
                                    if (newIndex >= 0 && newIndex < eqList.size) {
                                        onEqualizer(eqList[newIndex])
                                        // The toast appears right after onEqualizer returns. The
                                        // connection state is the one captured when this lambda
                                        // was last remembered.
                                        if (connectionState == MyConnection.Connected) {
                                            // 显示成功提示
                                            Toast.makeText(
                                                context,
                                                operationSuccessText,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                }
                            }
                        }
                    },
                    modifier = Modifier.size(40.dp)
                ) {
                    EqualizerCardContent.switchRightIcon()
                }
            }
        }
    }
}
