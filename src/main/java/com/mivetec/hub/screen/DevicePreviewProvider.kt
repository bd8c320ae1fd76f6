/*
 * Builds a preview model for a product type and dial by trying sources in a fixed order: a ready
 * model cached under cacheKey, then the per-type layout cache, then remote screen info, then
 * product info, and finally a CRC image thumbnail. Two caches are shared across calls:
 * PreviewLayoutCache, keyed by type, holds layouts stored with foregroundImage set to 0, and
 * PreviewModelCache, keyed by cacheKey, holds finished models.
 */
package com.mivetec.hub.screen

import android.content.Context
import com.google.gson.Gson
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.network.CloudServiceCompat
import com.mivetec.hub.network.Service

private const val PREVIEW_PROVIDER_TAG = "ProductPreviewTrace"

fun getPreviewLayoutModel(type: String): PreviewModel? = PreviewLayoutCache.get(type)

/**
 * Int 0, blank strings and the string "0" mean no image, while anything else, null included,
 * returns true.
 */
private fun hasRenderablePreviewImage(value: Any?): Boolean {
    return when (value) {
        is Int -> value != 0
        is String -> value.isNotBlank() && value != "0"
        else -> true
    }
}

suspend fun loadPreviewModel(
    context: Context,
    cacheKey: String,
    type: String,
    dialId: String,
    currentModel: PreviewModel,
    scene: String,
): PreviewLoadResult {
    if (type.isBlank()) {
        AppLogUtils.w(PREVIEW_PROVIDER_TAG, "$scene.skip: type is blank")
        return PreviewLoadResult(currentModel, layoutReady = false)
    }

    PreviewModelCache.get(cacheKey)?.let {
        AppLogUtils.d(PREVIEW_PROVIDER_TAG, "$scene.hitModelCache: cacheKey=$cacheKey")
        return PreviewLoadResult(it, layoutReady = true)
    }

    // layoutReady starts true only when a layout for this type was cached earlier; otherwise
    // currentModel serves as the base.
    val baseModel = PreviewLayoutCache.get(type) ?: currentModel
    var layoutReady = PreviewLayoutCache.get(type) != null
    var finalModel = baseModel
    var shouldCacheModel = false

    if (dialId.isNotBlank()) {
        val body = Service.getScreenInfo(context, dialId, type)
        // body.data is turned back into JSON and parsed as ScreenInfo, and a parse failure gives
        // null, which skips this step.
        if (body.code == 200 && body.data != null) {
            val gson = Gson()
            val info = runCatching { gson.fromJson(gson.toJson(body.data), ScreenInfo::class.java) }.getOrNull()
            if (info != null) {
                AppLogUtils.d(
                    PREVIEW_PROVIDER_TAG,
                    "$scene.screenInfo parsed: thumbnail=${info.thumbnail}, mainImg=${info.main_img}, bg=${info.background_image}, leftImg=${info.left_img}, rightImg=${info.right_img}, previewImagesCount=${info.preview_images?.size ?: 0}",
                )
                finalModel = finalModel.apply(info.toProductInfoForPreview(), true)
                // A non-blank thumbnail replaces whatever foreground image apply produced.
                info.thumbnail?.takeIf { it.isNotBlank() }?.let {
                    finalModel = finalModel.copy(foregroundImage = it)
                }
                // The layout cache keeps the layout only, without a foreground image
                PreviewLayoutCache.put(type, finalModel.copy(foregroundImage = 0))
                layoutReady = true
            }
        } else {
            AppLogUtils.w(
                PREVIEW_PROVIDER_TAG,
                "$scene.getScreenInfo abnormal: code=${body.code}, type=$type, dialId=$dialId, hasData=${body.data != null}",
            )
        }
    }

    // Product info is fetched only when neither the layout cache nor screen info supplied a
    // layout.
    if (!layoutReady) {
        val data = CloudServiceCompat.getProductInfo(type).getOrNull()?.data
        if (data != null) {
            AppLogUtils.d(
                PREVIEW_PROVIDER_TAG,
                "$scene.getProductInfo: pdClassCode=${data.pdClassCode}, pdLogo=${data.pdLogo}, left=${data.pdLogoPartLeft}, right=${data.pdLogoPartRight}",
            )
            finalModel = finalModel.apply(data, false)
            PreviewLayoutCache.put(type, finalModel.copy(foregroundImage = 0))
            layoutReady = true
        }
    }

    // The CRC thumbnail is requested only when the foreground is not renderable; for example, a
    // layout from the cache carries 0 and so triggers this call.
    if (dialId.isNotBlank() && !hasRenderablePreviewImage(finalModel.foregroundImage)) {
        val body = Service.getCrcImage(context, dialId)
        if (body.code == 200 && body.data != null) {
            val gson = Gson()
            val crcImageData = runCatching {
                gson.fromJson(gson.toJson(body.data), PublicCrcImageData::class.java)
            }.getOrNull()
            crcImageData?.thumbnail?.takeIf { it.isNotBlank() }?.let { imageUrl ->
                finalModel = finalModel.copy(foregroundImage = imageUrl)
                shouldCacheModel = true
            }
        }
    }

    // Models without a renderable image are not cached, so the next call retries the network;
    // cached models are returned directly by the cacheKey check.
    if (shouldCacheModel || hasRenderablePreviewImage(finalModel.foregroundImage)) {
        PreviewModelCache.put(cacheKey, finalModel)
    }
    return PreviewLoadResult(finalModel, layoutReady = layoutReady)
}
