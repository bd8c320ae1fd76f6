/*
 * Turns the untyped theme-list response into category rows for the dial store. The data is
 * re-serialized into a Gson tree, and banners are parsed into the view model's state as a side
 * effect. The category array is then located under one of several accepted shapes. Each category
 * object becomes a ThemeListResponseItem whose items, download counts and market offers come from
 * view model helpers invoked inside with(model) scope.
 */
package com.mivetec.hub.screen.dial

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.network.ApiResponseBody

internal fun parseListAll(model: DialStoreViewModel, res: ApiResponseBody<Any>): List<ThemeListResponseItem> {
    val gson = Gson()
    val dataJson = gson.toJsonTree(res.data)

    // Banners are set before categories are checked, so they update even when this returns an
    // empty list.
    model._themeBanners.value = model.parseBanners(dataJson)

    // Accepts a bare array, or an object whose categories, category_list, list or data.categories
    // holds an array, checked in that order; any other shape yields null.
    val categories = when {
        dataJson.isJsonArray -> dataJson.asJsonArray
        dataJson.isJsonObject -> {
            val obj = dataJson.asJsonObject
            when {
                obj.get("categories")?.isJsonArray == true -> obj.getAsJsonArray("categories")
                obj.get("category_list")?.isJsonArray == true -> obj.getAsJsonArray("category_list")
                obj.get("list")?.isJsonArray == true -> obj.getAsJsonArray("list")
                obj.get("data")?.isJsonObject == true &&
                    obj.getAsJsonObject("data").get("categories")?.isJsonArray == true ->
                    obj.getAsJsonObject("data").getAsJsonArray("categories")
                else -> null
            }
        }
        else -> null
    }

    if (categories == null) {
        AppLogUtils.e("DialStoreViewModel", "getListAll categories not found: ${gson.toJson(dataJson)}")
        return emptyList()
    }
    AppLogUtils.d("DialStoreViewModel", "getListAll categories size=${categories.size()}")

    return categories.mapNotNull { categoryJson ->
        if (!categoryJson.isJsonObject) return@mapNotNull null
        val obj = categoryJson.asJsonObject
        // A category without an items or list array still produces a row with no items.
        val rawItems = when {
            obj.get("items")?.isJsonArray == true -> obj.getAsJsonArray("items")
            obj.get("list")?.isJsonArray == true -> obj.getAsJsonArray("list")
            else -> JsonArray()
        }

        val categoryId = with(model) { obj.intOf("category_id", "categoryId", "id") }
        val categoryName = with(model) { obj.stringOf("category_name", "categoryName", "name") }
        val mappedItems = mutableListOf<DialData>()
        val downloadCountById = mutableMapOf<String, Int>()
        val marketOfferById = mutableMapOf<String, DialMarketOffer>()

        rawItems.forEach { element ->
            if (!element.isJsonObject) return@forEach
            val itemObj = element.asJsonObject
            // Items that cannot convert to DialData are skipped and get no download count or
            // offer.
            val dialData = with(model) { itemObj.toDialDataOrNull() } ?: return@forEach
            mappedItems.add(dialData)
            val downloadCount = with(model) { itemObj.intOf("download_count", "downloadCount", "downloads", "download_num", "count", "download_times", "downloadTotal") }
            // Each map is keyed by both the raw and the normalized dial ID, so lookups succeed
            // with either form; when the two are equal, the second put just overwrites the first.
            downloadCountById[dialData.dialId] = downloadCount
            downloadCountById[model.normalizeDialId(dialData.dialId)] = downloadCount
            val marketOffer = with(model) { itemObj.toDialMarketOffer() }
            marketOfferById[dialData.dialId] = marketOffer
            marketOfferById[model.normalizeDialId(dialData.dialId)] = marketOffer
        }

        AppLogUtils.d(
            "DialStoreViewModel",
            "getListAll categoryId=$categoryId name=$categoryName rawItems=${rawItems.size()} mappedItems=${mappedItems.size} downloadCounts=$downloadCountById"
        )
        mappedItems.firstOrNull()?.let { first ->
            AppLogUtils.d(
                "DialStoreViewModel",
                "getListAll first item dialId=${first.dialId}, name=${first.name}, logo=${first.logo}, downloadCount=${downloadCountById[first.dialId]}"
            )
        }

        ThemeListResponseItem(
            items = mappedItems,
            total = with(model) { obj.intOf("total") },
            type = with(model) { obj.stringOf("type", "category_type", "block_type", "layout_type", "row_type") },
            hasMore = with(model) { obj.boolOf("has_more", "hasMore") },
            categoryId = categoryId,
            categoryName = categoryName,
            categoryIcon = with(model) { obj.stringOf("category_icon", "categoryIcon", "icon") },
            downloadCounts = downloadCountById,
            itemOffers = marketOfferById,
        )
    }
}
