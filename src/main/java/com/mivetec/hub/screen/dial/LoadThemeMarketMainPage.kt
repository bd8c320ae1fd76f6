/*
 * Parses a dial-market list response whose data arrives untyped and turns each object under items
 * into DialData, along with its download count and its history, favorite and purchased flags. Each
 * count and flag is stored under both the raw dialId and its normalized form, so lookups work with
 * either form. Dials whose count is missing or zero are then filled in one at a time from the
 * detail endpoint. The paging fields are read last, and everything is returned as a ThemeListItem.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.network.ApiResponseBody

/**
 * 解析表盘市场列表（后台返回任意类型 data）-> ThemeListItem，
 * 列表里下载量缺失的表盘再从详情接口补齐
 */
internal suspend fun DialStoreViewModel.loadThemeMarketMainPage(
    res: ApiResponseBody<Any?>,
    context: Context,
    projectCode: String
): ThemeListItem {
    val gson = Gson()
    // Re-serializing res.data into a JSON tree lets one code path read it, whatever runtime type
    // it was deserialized into.
    val dataTree = gson.toJsonTree(res.data) // JsonElement
    val itemsArray: JsonArray? = if (dataTree.isJsonObject) {
        val obj = dataTree.asJsonObject
        val it = obj.get("items")
        if (it != null && it.isJsonArray) obj.getAsJsonArray("items") else null
    } else null
    // If items is missing, is not an array, or is empty, the function returns a default
    // ThemeListItem without any paging fields.
    if (itemsArray == null || itemsArray.size() == 0) {
        AppLogUtils.e("DialStoreViewModel", "getListAll categories not found: $itemsArray")
        return ThemeListItem()
    }
    val theme = mutableListOf<DialData>()
    val downloadCountMap = mutableMapOf<String, Int>()
    val historyIds = mutableSetOf<String>()
    val favoriteIds = mutableSetOf<String>()
    val purchasedIds = mutableSetOf<String>()

    // Elements that are not objects, and objects that toDialDataOrNull rejects, are skipped
    // without being logged.
    itemsArray.forEach { el ->
        if (!el.isJsonObject) return@forEach
        val raw = el.asJsonObject
        val data = toDialDataOrNull(raw)
        if (data != null) {
            theme += data

            // intOf is given every alternative key name for the download count. rawOf below reads
            // the same keys, but its result is used only in the log line.
            val dl = intOf(
                raw,
                "download_count",
                "downloadCount",        // 兼容字段
                "downloads",            // 兼容
                "download_num",         // 兼容
                "count",                // 兼容
                "download_times",       // 兼容
                "downloadTotal"         // 兼容
            )

            val dlRaw = raw.rawOf(
                "download_count", "downloadCount", "downloads",
                "download_num", "count", "download_times", "downloadTotal"
            )

            val normId = normalizeDialId(data.dialId)
            // ✅ 把下载量塞进 map（用 dialId + normId 两个 key）
            downloadCountMap[data.dialId] = dl
            downloadCountMap[normId] = dl
            // Each flag is checked across several alternative key names, because responses may use
            // any of these spellings.
            val isHistory = boolOf(
                raw,
                "is_history",
                "is_downloaded",
                "is_installed"
            )
            val isFavorited = boolOf(
                raw,
                "is_favorited",
                "is_favorite",
                "is_collect",
                "is_collected",
                "is_collectd",
                "is_collection",
                "is_like"
            )

            val isPurchased = boolOf(
                raw,
                "is_purchased",
                "is_paid",
                "is_pay",
                "paid"
            )

            // ✅ 同样用两个 key 存
            if (isHistory) {
                historyIds += data.dialId
                historyIds += normId
            }
            if (isFavorited) {
                favoriteIds += data.dialId
                favoriteIds += normId
            }
            if (isPurchased) {
                purchasedIds += data.dialId
                purchasedIds += normId
            }
            AppLogUtils.d(
                "DialStoreViewModel",
                "loadThemeMarketMain item id=${data.dialId}, normalizedId=$normId, name=${data.name}, downloadRaw=$dlRaw, downloadParsed=$dl, is_history=$isHistory, is_favorited=$isFavorited, is_purchased=$isPurchased"
            )
            // This extra log of the full object fires for a single dial name only and changes no
            // data.
            if (data.name.contains("戴胜冠羽")) {
                AppLogUtils.d("DialStoreViewModel", "TARGET 戴胜冠羽 rawObj=$raw")
            }
        }
    }
    // A count of zero is treated like a missing one. For example, an item listed with
    // download_count 0 triggers a detail request. A null or non-positive detail result leaves the
    // stored value unchanged.
    theme.forEach { data ->
        val normId = normalizeDialId(data.dialId)
        val exist = downloadCountMap[data.dialId] ?: downloadCountMap[normId] ?: 0
        if (exist > 0) return@forEach
        // Requests run one after another, so n dials without counts cost n round trips before this
        // function returns.
        val dl = fetchDownloadCountByDetail(
            context = context,
            projectCode = projectCode,
            watchFaceId = data.dialId
        )
        if (dl != null && dl > 0) {
            downloadCountMap[data.dialId] = dl
            downloadCountMap[normId] = dl

            AppLogUtils.d(
                "DialStoreViewModel",
                "fillCountFromDetail: name=${data.name}, watchFaceId=${data.dialId}, normalizedId=$normId, count=$dl"
            )
        }
    }
    // dataTree must be an object at this point, because a non-object tree already returned the
    // default item above.
    val page = intOf(dataTree.asJsonObject, "page")
    val pageSize = intOf(dataTree.asJsonObject, "page_size")
    val total = intOf(dataTree.asJsonObject, "total")
    val totalPages = intOf(dataTree.asJsonObject, "total_pages")
    AppLogUtils.d(
        "DialStoreViewModel",

        "page:$page,size=$pageSize,total=$total,totalPages:$totalPages"
    )
    return ThemeListItem(
        theme,
        downloadCountMap,
        historyIds, favoriteIds, purchasedIds,
        total,
        page,
        pageSize,
        totalPages
    )
}
