/*
 * Composables that draw device preview images with Coil's AsyncImage. PreviewCenterRenderer draws
 * a background image, takes its reported pixel size from the onPxResolution callback and divides
 * it by model.backgroundSize to get one scale factor per axis. It then places an optional
 * foreground image, whose size and top-left are given in background source pixels, using those
 * factors. This keeps the foreground aligned with the background at the size the background is
 * shown. EarbudPreviewSlot stacks one image with a fallback above caller-supplied content.
 */
package com.mivetec.hub.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import coil3.compose.AsyncImage
import com.mivetec.hub.log.AppLogUtils

private const val PREVIEW_COMPONENTS_TAG = "ProductPreviewTrace"

@Composable
fun PreviewCenterRenderer(
    model: PreviewModel,
    containerModifier: Modifier,
    backgroundModifier: Modifier,
    scene: String,
    backgroundContentScale: ContentScale,
    renderForeground: Boolean = true,
) {
    val density = LocalDensity.current
    // Both factors start at 1, so the foreground is laid out at its source pixel size until the
    // background first reports its size.
    var scaleX by remember { mutableFloatStateOf(1f) }
    var scaleY by remember { mutableFloatStateOf(1f) }
    // Holds only the last logged size, so the trace log fires when the size changes rather than on
    // every callback.
    var bgSize by remember { mutableStateOf(IntSize.Zero) }

    Box(
        modifier = containerModifier,
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = model.backgroundImage,
            contentDescription = "",
            modifier = backgroundModifier.onPxResolution { size ->
                scaleX = size.width / model.backgroundSize.width.coerceAtLeast(1)
                    .toFloat()
                // For example, a background shown 540 px wide over a source 1080 wide gives scaleX
                // 0.5. coerceAtLeast(1) keeps a zero source dimension from causing a division by
                // zero.
                scaleY = size.height / model.backgroundSize.height.coerceAtLeast(1)
                    .toFloat()
                if (size != bgSize) {
                    bgSize = size
                    AppLogUtils.d(
                        PREVIEW_COMPONENTS_TAG,
                        "$scene.bgResolution: px=${size.width}x${size.height}, scaleX=$scaleX, scaleY=$scaleY"
                    )
                }
            },
            error = painterResource(model.boxDefault),
            contentScale = backgroundContentScale,
            onError = {
                AppLogUtils.e(
                    "TAG",
                    "$scene.background: $it"
                )
            },
        )
        // The foreground is skipped when the caller disables it or when the model value counts as
        // empty under hasRenderablePreviewImage.
        if (renderForeground && hasRenderablePreviewImage(model.foregroundImage)) {
            AsyncImage(
                model = model.foregroundImage,
                contentDescription = "",
                modifier = Modifier.composed {
                    // Source size times scale gives pixels, and density turns those into dp. For
                    // example, 400x300 at scale 0.5 gives 200x150 px. Reading scaleX and scaleY
                    // inside composed means a change to either one recomposes this modifier.
                    val foregroundSize = with(density) {
                        DpSize(
                            width = (model.foregroundSize.width * scaleX).toDp(),
                            height = (model.foregroundSize.height * scaleY).toDp()
                        )
                    }
                    // The top-left is scaled the same way and measured from the Box's top-start
                    // corner, because the Box aligns content TopStart.
                    val foregroundOffset = with(density) {
                        DpOffset(
                            x = (model.foregroundTopLeft.x * scaleX).toDp(),
                            y = (model.foregroundTopLeft.y * scaleY).toDp()
                        )
                    }
                    then(
                        Modifier
                            .offset(foregroundOffset.x, foregroundOffset.y)
                            .size(foregroundSize)
                    )
                },
                contentScale = ContentScale.FillWidth,
                onError = {
                    AppLogUtils.e(
                        "TAG",
                        "$scene.foreground: ${model.foregroundImage}"
                    )
                },
            )
        }
    }
}

@Composable
fun EarbudPreviewSlot(
    imageModel: Any,
    fallbackRes: Int,
    imageModifier: Modifier,
    imageContentScale: ContentScale,
    modifier: Modifier = Modifier,
    errorTag: String = "ProductPreview",
    bottomContent: @Composable ColumnScope.() -> Unit = DevicePreviewComponentsContent.emptyBottomContent,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When loading fails, the fallbackRes painter is shown and the error is logged under
        // errorTag.
        AsyncImage(
            model = imageModel,
            contentDescription = "",
            modifier = imageModifier,
            contentScale = imageContentScale,
            error = painterResource(fallbackRes),
            onError = {
                AppLogUtils.e(
                    "TAG",
                    "$errorTag: $it"
                )
            },
        )
        // Drawn below the image and centred horizontally by the Column. The default adds nothing.
        bottomContent()
    }
}

/**
 * Int 0 and strings that are blank or "0" count as having no image. Any other value, including
 * null, counts as renderable.
 */
private fun hasRenderablePreviewImage(value: Any?): Boolean {
    return when (value) {
        is Int -> value != 0
        is String -> value.isNotBlank() && value != "0"
        else -> true
    }
}
