/*
 * Fetches a watch face's detail for the other-wallpaper list and caches the parsed offer in
 * Compose state under both the raw and the normalized id. It returns early on a missing or blank
 * id or project code, or when either id is already cached.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.network.Service

internal suspend fun requestOtherWallpaperDetail(
    itemDialId: String?,
    projectCodeForCard: String?,
    item: DialData?,
    otherWallpaperOffersState: MutableState<Map<String, DialMarketOffer>>,
    context: Context
) {
    val watchFaceIdRaw = itemDialId ?: return
    val watchFaceIdNorm = normalizeWatchFaceId(watchFaceIdRaw)
    // The blank check uses the normalized form, which is also the id sent to getThemeDetail.
    if (watchFaceIdNorm.isBlank()) return
    val projectCodePart = projectCodeForCard ?: return
    if (projectCodePart.isBlank()) return
    // Both keys are checked because a successful response stores the offer under each of them.
    if (otherWallpaperOffersState.value.containsKey(watchFaceIdRaw) ||
        otherWallpaperOffersState.value.containsKey(watchFaceIdNorm)
    ) return

    AppLogUtils.d(
        "OtherWallpaperIO",
        "detail request(from other wallpaper): watchFaceIdRaw=$watchFaceIdRaw watchFaceIdNorm=$watchFaceIdNorm projectCode=$projectCodePart itemName=${item?.name}"
    )
    // runCatching turns any exception thrown by the request into a failure that is logged below
    // instead of reaching the caller.
    val result = runCatching {
        Service.getThemeDetail(context, watchFaceIdNorm, projectCodePart)
    }
    result.onSuccess { resp ->
        AppLogUtils.d(
            "OtherWallpaperIO",
            "detail response(from other wallpaper): watchFaceIdRaw=$watchFaceIdRaw watchFaceIdNorm=$watchFaceIdNorm code=${resp.code} msg=${resp.msg}"
        )
        if (resp.code == 200) {
            // A non-map data payload or a non-200 code leaves the state untouched.
            @Suppress("UNCHECKED_CAST")
            (resp.data as? Map<String, Any?>)?.let { data ->
                val detailName = (data["name"] as? String) ?: (data["watch_face_name"] as? String)
                val downloadCount = data["download_count"]
                val fileSize = data["file_size"]
                AppLogUtils.d(
                    "OtherWallpaperIO",
                    "detail payload key fields: watchFaceIdRaw=$watchFaceIdRaw watchFaceIdNorm=$watchFaceIdNorm detailName=$detailName download_count=$downloadCount file_size=$fileSize"
                )
                val offer = parseOfferFromDetailMap(data)
                // A new map is assigned rather than mutated, so the state holder registers the
                // change. When both ids are equal, this adds only one entry.
                otherWallpaperOffersState.value =
                    otherWallpaperOffersState.value + mapOf(
                        watchFaceIdRaw to offer,
                        watchFaceIdNorm to offer
                    )
            }
        }
    }
    result.onFailure { ex ->
        AppLogUtils.e(
            "OtherWallpaperIO",
            "detail request failed(from other wallpaper): watchFaceIdRaw=$watchFaceIdRaw watchFaceIdNorm=$watchFaceIdNorm",
            ex
        )
    }
}
