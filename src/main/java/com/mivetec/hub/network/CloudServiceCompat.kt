/*
 * Fetches product details and a paged watch-face (dial) list from cloud endpoints through Service,
 * then maps the loosely shaped JSON replies into ProductInfo and DialData models. Each suspend
 * call runs on Dispatchers.IO inside runCatching, so a thrown network or parsing exception comes
 * back as a failed Result. Each reply payload is re-serialized with Gson into a JsonElement tree
 * and read through stringOf and intOf, which try alternative key spellings in order so differing
 * field names map to the same model field. A non-success envelope still gives a successful Result
 * that carries the server code and message with empty data.
 */
package com.mivetec.hub.network

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mivetec.hub.MyApp
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.model.cloud.DialListData
import com.mivetec.hub.model.cloud.DialResponse
import com.mivetec.hub.model.cloud.ProductInfo
import com.mivetec.hub.model.cloud.ProductInfoResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CloudServiceCompat {

    private const val OTHER_WALLPAPER_IO_TAG = "OtherWallpaperIO"

    // ============ ProductInfo ============

    suspend fun getProductInfo(pdClassCode: String): Result<ProductInfoResponse> = withContext(Dispatchers.IO) {
        runCatching {
            // A blank code short-circuits with result -1 and no network call.
            if (pdClassCode.isBlank()) {
                ProductInfoResponse(data = null, message = "pdClassCode is blank", result = -1)
            } else {
                val ctx = MyApp.getInstance()
                val resp = Service.getProjectImage(ctx, pdClassCode)
                // Only code 200 with non-null data is parsed; any other reply passes its code and
                // msg through with null data.
                if (resp.code == 200 && resp.data != null) {
                    // Turning the payload back into a JSON tree lets parseProductInfo read it by
                    // key whatever concrete type Service declared for data.
                    val el = Gson().toJsonTree(resp.data)
                    // A payload that is not an object, such as an array, gives data = null but
                    // keeps the server code and message.
                    val product = if (el.isJsonObject) parseProductInfo(pdClassCode, el.asJsonObject) else null
                    ProductInfoResponse(data = product, message = resp.msg, result = resp.code.toLong())
                } else {
                    ProductInfoResponse(data = null, message = resp.msg, result = resp.code.toLong())
                }
            }
        }
    }

    internal fun parseProductInfo(projectCode: String, obj: JsonObject): ProductInfo {
        // Fields may sit under a nested "data" object or at the top level; the nested object wins
        // when present.
        val data = obj.getAsJsonObject("data") ?: obj
        val images = data.getAsJsonObject("images") ?: JsonObject()
        fun s(key: String, vararg altKeys: String): String = data.stringOf(key, *altKeys)
        fun img(key: String, vararg altKeys: String): String = images.stringOf(key, *altKeys)
        // Coordinate, proportion, resolution, protocol, subject and screen fields are fixed
        // values; only names, alias, type and images come from the reply. pdName and pdDeviceName
        // both try "name" first and differ only in their fallbacks.
        return ProductInfo(
            dialCoordinate = "233X233",
            dialProportion = "25.67",
            pdClassCode = projectCode,
            pdDeviceName = s("name", "device_name", "project_name"),
            pdIDAlias = s("pd_id_alias", "pdIdAlias").takeIf { it.isNotBlank() },
            pdLogo = img("main_img", "main", "logo", "banner"),
            pdLogoPartLeft = img("left_img", "left"),
            pdLogoPartRight = img("right_img", "right"),
            pdName = s("name", "project_name"),
            pdProtocolAndroid = 0,
            pdProtocolIos = 0,
            pdResolution = "466X466",
            pdSubjectCode = "",
            pdSubjectName = "",
            pdTypeCode = s("type", "device_type"),
            screenType = "0",
            watcherType = 1,
        )
    }

    // ============ Dial List ============

    suspend fun requestDialList(pdClassCode: String, page: Int, pageSize: Int): Result<DialResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val ctx = MyApp.getInstance()
            // linkedMapOf keeps insertion order, so the body always lists project_code, page,
            // page_size in that order.
            val body = Gson().toJson(linkedMapOf(
                "project_code" to pdClassCode,
                "page" to page,
                "page_size" to pageSize,
            ))
            AppLogUtils.d(OTHER_WALLPAPER_IO_TAG, "list request(recommend): project_code=$pdClassCode page=$page page_size=$pageSize body=$body")

            val resp = Service.getThemeRecommend(ctx, body)
            AppLogUtils.d(OTHER_WALLPAPER_IO_TAG, "list response(recommend) envelope: code=${resp.code} msg=${resp.msg} dataType=${resp.data?.javaClass?.simpleName}")

            // && binds tighter than ||, so this reads (code is neither 200 nor 0) or data is null;
            // both 200 and 0 count as success.
            if (resp.code != 200 && resp.code != 0 || resp.data == null) {
                DialResponse(data = DialListData(count = 0, dataList = emptyList()), message = resp.msg, result = resp.code.toLong())
            } else {
                val el = Gson().toJsonTree(resp.data)
                // The payload may be a bare array of dials or an object wrapping one; elements
                // that are not objects or have no id are dropped.
                val items: List<DialData> = when {
                    el.isJsonArray -> el.asJsonArray.mapNotNull { elem -> (asJsonObjectOrNull(elem))?.let(::toDialDataOrNull) }
                    el.isJsonObject -> extractItemsArray(el.asJsonObject)?.mapNotNull { elem -> (asJsonObjectOrNull(elem))?.let(::toDialDataOrNull) } ?: emptyList()
                    else -> emptyList()
                }

                if (items.isNotEmpty()) {
                    // Only the first five mapped items are logged to keep the line short.
                    val sample = items
                        .take(5)
                        .joinToString(" | ") { "id=${it.dialId},name=${it.name}" }
                    AppLogUtils.d(OTHER_WALLPAPER_IO_TAG, "list mapped: total=${items.size} sample=$sample")
                } else {
                    AppLogUtils.d(OTHER_WALLPAPER_IO_TAG, "list mapped: total=0")
                }

                // A positive total field on the wrapper object wins, so 40 with 20 items gives 40
                // for paging; since intOf stops at the first present key, {"total": 0} with 3
                // items falls back to 3 without checking "count".
                val total = if (el.isJsonObject) el.asJsonObject.intOf("total", "count", "total_count", "totalCount").takeIf { it > 0 } ?: items.size else items.size
                DialResponse(data = DialListData(count = total, dataList = items), message = resp.msg, result = resp.code.toLong())
            }
        }
    }

    internal fun asJsonObjectOrNull(elem: com.google.gson.JsonElement): JsonObject? =
        when {
            elem.isJsonObject -> elem.asJsonObject
            else -> null
        }

    /**
     * Returns null when no id key yields a non-blank value, and the mapNotNull callers skip it.
     */
    internal fun toDialDataOrNull(obj: JsonObject): DialData? {
        fun s(key: String, vararg altKeys: String): String = obj.stringOf(key, *altKeys)
        fun i(key: String, vararg altKeys: String): Int = obj.intOf(key, *altKeys)
        val id = s("dial_id", "dialId", "id", "watch_face_id", "watchFaceId")
        if (id.isBlank()) return null
        return DialData(
            dialId = id,
            name = s("name", "dial_name", "title", "watch_face_name", "watchFaceName"),
            logo = s("thumbnail", "thumb", "cover", "icon").ifBlank { s("logo", "image", "img", "preview") },
            descr = s("descr", "desc", "description"),
            dialType = i("dial_type", "dialType", "type_id"),
            downloadUrl = s("download_url", "downloadUrl", "url"),
            crc = s("crc"),
            watchVersion = s("watch_version", "watchVersion"),
            hex = s("hex"),
            otaType = s("ota_type", "otaType"),
            screenType = i("screen_type", "screenType"),
            imageType = s("image_type", "imageType"),
            type = s("type"),
            pd_id_alias = s("pd_id_alias", "pdIdAlias"),
        )
    }

    /**
     * Checks items, list, then categories at the top level, then the same three inside "data"; the
     * first match wins.
     */
    internal fun extractItemsArray(obj: JsonObject): JsonArray? {
        return when {
            obj.has("items") && obj["items"].isJsonArray -> obj.getAsJsonArray("items")
            obj.has("list") && obj["list"].isJsonArray -> obj.getAsJsonArray("list")
            obj.has("categories") && obj["categories"].isJsonArray -> {
                // Flatten categories -> items
                val categories = obj.getAsJsonArray("categories")
                val flat = JsonArray()
                for (c in categories) {
                    if (!c.isJsonObject) continue
                    val co = c.asJsonObject
                    // Each category contributes its "items" array, or its "list" array if "items"
                    // is missing or not an array.
                    val items = co.get("items")?.takeIf { it.isJsonArray }?.asJsonArray
                        ?: co.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                    items?.forEach { flat.add(it) }
                }
                // An empty flattened array becomes null, which the caller turns into an empty
                // list.
                flat.takeIf { it.size() > 0 }
            }
            obj.has("data") && obj["data"].isJsonObject -> {
                // Same lookup one level down, inside "data"
                val data = obj.getAsJsonObject("data")
                when {
                    data.has("items") && data["items"].isJsonArray -> data.getAsJsonArray("items")
                    data.has("list") && data["list"].isJsonArray -> data.getAsJsonArray("list")
                    data.has("categories") && data["categories"].isJsonArray -> {
                        val categories = data.getAsJsonArray("categories")
                        val flat = JsonArray()
                        for (c in categories) {
                            if (!c.isJsonObject) continue
                            val co = c.asJsonObject
                            val items = co.get("items")?.takeIf { it.isJsonArray }?.asJsonArray
                                ?: co.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                            items?.forEach { flat.add(it) }
                        }
                        flat.takeIf { it.size() > 0 }
                    }
                    else -> null
                }
            }
            else -> null
        }
    }

    // The first present, non-null key decides; unreadable values give ""
    private fun JsonObject.stringOf(vararg keys: String): String {
        for (k in keys) {
            val v = get(k)
            if (v != null && !v.isJsonNull) {
                // asString throws on an object or a multi-element array, so that gives ""; numbers
                // and booleans come back as text, e.g. 5 becomes "5".
                return runCatching { v.asString }.getOrDefault("")
            }
        }
        return ""
    }

    // The first present, non-null key decides; unparsable values give 0
    internal fun JsonObject.intOf(vararg keys: String): Int {
        for (k in keys) {
            val v = get(k) ?: continue
            if (v.isJsonNull) continue
            // asInt parses a string primitive like "12" directly but fails on " 12 ", which the
            // trimmed retry below turns into 12.
            val n = runCatching { v.asInt }.getOrNull()
            if (n != null) return n
            val s = runCatching { v.asString.trim().toIntOrNull() }.getOrNull()
            // A present but non-numeric value returns 0 here without trying later keys.
            return s ?: 0
        }
        return 0
    }

}
