/*
 * Loads one watch face's detail for a detail screen by writing into Compose MutableState holders
 * that the caller owns. It first calls refresh on the view model, clears the tags, description,
 * paid flag and merged item, then reads the stored device info on the IO dispatcher. Without a
 * non-blank dial id in itemState or a non-blank device type, it stops there. Otherwise it requests
 * the theme detail. A 200 response with map data fills the screen states; other responses or
 * exceptions reset the cleared fields again.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.network.Service
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Refreshes the dial data, then fetches the theme detail into the screen state.
internal suspend fun reloadThemeInfoContent(
    model: DialStoreViewModel,
    tagsState: MutableState<List<String>>,
    descriptionState: MutableState<String?>,
    isAlreadyPaidState: MutableState<Boolean>,
    resolvedItemState: MutableState<DialData?>,
    context: Context,
    deviceInfoState: MutableState<DeviceInfo?>,
    itemState: MutableState<DialData?>,
    pendingInfo: DialData?,
    fileSizeState: MutableState<String?>,
    downloadCountState: MutableState<Int>,
    detailOfferState: MutableState<DialMarketOffer>,
    isCollectedState: MutableState<Boolean>,
    orderProductIdState: MutableState<Int?>,
) {
    model.refresh(false)
    // Clearing before the lookup keeps the previous theme's tags, description, paid flag and
    // merged item from showing after an early return or a failed request.
    tagsState.value = emptyList()
    descriptionState.value = null
    isAlreadyPaidState.value = false
    resolvedItemState.value = null
    val info = withContext(Dispatchers.IO) {
        SharedPreferencesUtils.getDeviceInfo(context)
    }
    // Stored even when null, so the screen can tell that no device info is saved.
    deviceInfoState.value = info
    // Either early return skips the network call, and the size, count, offer, collect and product
    // id states keep their old values.
    val wid = itemState.value?.dialId?.takeIf { it.isNotBlank() } ?: return
    val projectCode = info?.deviceType?.takeIf { it.isNotBlank() } ?: return
    val watchFaceId = normalizeWatchFaceId(wid)
    AppLogUtils.d("ThemeInfo", "getThemeDetail request: watchFaceId=$watchFaceId, projectCode=$projectCode")
    // All state writes below run inside this IO context.
    withContext(Dispatchers.IO) {
        try {
            val resp = Service.getThemeDetail(context, watchFaceId, projectCode)
            AppLogUtils.d("ThemeInfo", "getThemeDetail response: code=${resp.code}, msg=${resp.msg}, data=${resp.data}")
            // A 200 whose data is not a Map passes this check, but the let block then does nothing
            // and no reset runs.
            if (resp.code == 200 && resp.data != null) {
                val detailMap = resp.data as? Map<*, *>
                AppLogUtils.d("ThemeInfo", "getThemeDetail map: $detailMap")
                detailMap?.let { map ->
                    val fileSize = (map["file_size"] as? Number)?.toLong()
                    // Reading as Number and then narrowing accepts both integer and floating JSON
                    // values, so 1500.0 becomes 1500.
                    val downloadCount = (map["download_count"] as? Number)?.toInt()
                    // Falls back to the "descr" key when "description" is absent or is not a
                    // string.
                    val description = (map["description"] as? String) ?: (map["descr"] as? String)
                    val tagsRaw = map["tags"]
                    val tags = parseTagNames(tagsRaw)
                    AppLogUtils.d("ThemeInfo", "file_size=$fileSize, download_count=$downloadCount")
                    AppLogUtils.d("ThemeInfo", "description raw=$description")
                    AppLogUtils.d("ThemeInfo", "tags raw=$tagsRaw")
                    AppLogUtils.d("ThemeInfo", "tags parsed=$tags")
                    fileSizeState.value = fileSize?.let { formatFileSize(it) }
                    // A missing count shows as 0 instead of keeping the previous value.
                    downloadCountState.value = downloadCount ?: 0
                    detailOfferState.value = parseOfferFromDetailMap(map)
                    isCollectedState.value = parseCollectFromDetailMap(map)
                    descriptionState.value = description
                    tagsState.value = tags
                    // Takes the first key whose value is a String, in the order shown; blank
                    // strings are only filtered out when the merged item is built.
                    val downloadUrl = (map["download_url"] as? String) ?: (map["downloadUrl"] as? String) ?: (map["url"] as? String)
                    val detailName = (map["name"] as? String) ?: (map["watch_face_name"] as? String)
                    val detailLogo = (map["thumbnail"] as? String) ?: (map["logo"] as? String) ?: (map["cover"] as? String)
                    // "product_id" wins over "id", and a string such as " 42 " trims to 42. If
                    // neither gives an int, the normalized watch face id is parsed, and the result
                    // stays null if that is not numeric.
                    val orderProductId = when (val v = (map["product_id"] ?: map["id"])) {
                        is Number -> v.toInt()
                        is String -> v.trim().toIntOrNull()
                        else -> null
                    } ?: watchFaceId.toIntOrNull()
                    orderProductIdState.value = orderProductId
                    isAlreadyPaidState.value = parseWatchfaceAlreadyPaidFromDetailMap(map)
                    // Detail values win when present; otherwise fall back to the current item, then the pending one.
                    val resolved = (itemState.value ?: pendingInfo)?.copy(
                        name = detailName?.takeIf { it.isNotBlank() } ?: itemState.value?.name ?: pendingInfo?.name ?: "",
                        logo = detailLogo?.takeIf { it.isNotBlank() } ?: itemState.value?.logo ?: pendingInfo?.logo ?: "",
                        downloadUrl = downloadUrl?.takeIf { it.isNotBlank() } ?: itemState.value?.downloadUrl ?: pendingInfo?.downloadUrl ?: ""
                    )
                    // Null when both itemState and pendingInfo are null, because copy has no base
                    // to run on.
                    resolvedItemState.value = resolved
                    AppLogUtils.d(
                        "ThemeInfo",
                        "orderProductId=$orderProductId (watchFaceId=$watchFaceId) " +
                            "detailAlreadyPaid=${isAlreadyPaidState.value} detailDownloadUrlLen=${downloadUrl?.length ?: 0} " +
                            "resolvedDownloadUrlLen=${resolvedItemState.value?.downloadUrl?.length ?: 0}"
                    )
                }
            } else {
                // Same reset as the start of the function; the size, count, offer, collect and
                // product id states are left untouched.
                descriptionState.value = null
                tagsState.value = emptyList()
                isAlreadyPaidState.value = false
                resolvedItemState.value = null
            }
        } catch (e: Exception) {
            // Covers failures in both the request and the parsing above, then applies the same
            // reset as the non-200 branch.
            AppLogUtils.e("ThemeInfo", "getThemeDetail failed", e)
            descriptionState.value = null
            tagsState.value = emptyList()
            isAlreadyPaidState.value = false
            resolvedItemState.value = null
        }
    }
}
