/*
 * Backs a watch-face store screen. It fetches market rows, banners and per-category lists from
 * Service, and turns loosely shaped JSON into DialData and offer objects through tolerant
 * key-lookup helpers. It also installs a chosen face on the connected watch. Market rows are
 * cached in _themeMarketList, which loadThemeMarket fills once and loadThemeMarketPaged replaces
 * or merges page by page. Installing starts with setPending, which opens the sheet by leaving
 * Idle. downloadAndSetDial then moves _setDialState through Downloading, Transmitting and Success
 * or Failed, and back to Idle, with installInProgress letting one install run at a time.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ixreno.core.LeManager
import com.mivetec.core.message.StartOtaMessage
import com.mivetec.core.message.UpgradeFileType
import com.mivetec.core.model.LeDisconnected
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.network.Service
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * All UI-facing state is exposed as StateFlows, and every coroutine started here runs in
 * viewModelScope, so it is cancelled when the ViewModel is cleared.
 */
class DialStoreViewModel : ViewModel() {

    private companion object {
        /**
         * Log tags: one for the install flow, one for the pretty-printed my-theme response dump.
         */
        const val SET_DIAL_TAG = "SetDialFlow"
        const val MY_THEME_DEBUG_TAG = "MyThemeDebug"
    }

    /**
     * Splits a long string into multiple Log lines (Logcat truncates very long messages).
     */
    private fun logLong(tag: String, headline: String, content: String, chunkSize: Int = 3800) {
        // A message that fits in one chunk is logged in a single call, with a newline between
        // headline and content.
        if (content.length <= chunkSize) {
            AppLogUtils.d(tag, headline, "\n", content)
            return
        }
        // Ceiling division gives the part count; e.g. 8000 characters with chunkSize 3800 gives
        // (8000 + 3799) / 3800 = 3 parts, covering 0-3800, 3800-7600 and 7600-8000.
        val total = (content.length + chunkSize - 1) / chunkSize
        var part = 1
        var start = 0
        while (start < content.length) {
            // coerceAtMost keeps the last slice inside the string, so substring never runs past
            // the end.
            val end = (start + chunkSize).coerceAtMost(content.length)
            AppLogUtils.d(tag, "$headline [part $part/$total]\n", content.substring(start, end))
            start = end
            part++
        }
    }

    /**
     * 把 dialId 规整成接口/选表盘使用的格式。
     *
     * - 兼容后端/本地可能出现的 `3.0`/`3.` 之类浮点字符串，规整为 `3`
     */
    internal fun normalizeDialId(raw: String): String {
        // Blank input is returned trimmed, as an empty or whitespace-free string, without
        // attempting a parse.
        val s = raw.trim()
        if (s.isBlank()) return s
        return try {
            val d = s.toDouble()
            // Whole numbers lose their fraction and other numbers stay as written; e.g. " 3.0 "
            // gives "3", "3." parses to 3.0 and gives "3", "3.5" stays "3.5", and "abc" fails to
            // parse and, having no dot, stays "abc".
            if (d % 1.0 == 0.0) d.toInt().toString() else s
        } catch (_: Exception) {
            // 兜底：如果仍有奇怪后缀，至少去掉小数点后内容
            s.substringBefore('.')
        }
    }

    /**
     * Kept apart from pendingData; only setPendingInfo writes it and only pendingInfo reads it.
     */
    private var pendInfoData: DialData? = null
    /**
     * Publicly readable, but writable only inside this class.
     */
    var pendingFileSize: Long? = null
        private set
    var pendingDownloadCount: Int = 0
        private set

    /**
     * Set by setPending and cleared by tryHideSheet when no install is running.
     */
    private var pendingData: DialData? = null

    /**
     * Cache of market rows. loadThemeMarket reuses it when non-empty, and loadThemeMarketPaged
     * overwrites it on every call.
     */
    private val _themeMarketList = MutableStateFlow<List<ThemeListResponseItem>>(emptyList())
    val themeMarketList: StateFlow<List<ThemeListResponseItem>> = _themeMarketList.asStateFlow()

    // Banner List
    internal val _themeBanners = MutableStateFlow<List<ThemeMarketBanner>>(emptyList())
    val themeBanners: StateFlow<List<ThemeMarketBanner>> = _themeBanners.asStateFlow()


    /**
     * Each new value restarts items; the initial 0 means a first load also happens as soon as
     * items is collected.
     */
    private val requestTime = MutableStateFlow(0L)

    /**
     * Only the page size of 20 is set; all other Paging settings keep their defaults.
     */
    internal val pagingConfig = PagingConfig(pageSize = 20)

    /***
     * 隔空换表数据源
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val items: Flow<PagingData<DialData>> = requestTime.flatMapLatest {
        // flatMapLatest cancels the previous inner flow when requestTime changes, so a refresh
        // drops the old paging stream; emitItemPages receives this collector and the timestamp.
        flow { emitItemPages(this, it) }
    }

    /**
     * stateIn with WhileSubscribed keeps the device-state source active only while something
     * collects it; until the first emission the value is "", which setPending then compares
     * against.
     */
    val currentId: StateFlow<String> = DialIdHexFlow(LeManager.data.deviceState)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), "")

    // 防止同时进行多个下载/传输
    private val installInProgress = AtomicBoolean(false)

    /**
     * Internal, so module code can write it; the UI reads setDialState.
     */
    internal val _setDialState = MutableStateFlow<SetDialState>(SetDialState.Idle)
    val setDialState: StateFlow<SetDialState> = _setDialState.asStateFlow()

    /**
     * Any state other than Idle shows the sheet, e.g. Pending, Downloading, Transmitting and
     * Failed all map to true; false is also the value before anyone subscribes.
     */
    val showBottomSheet: StateFlow<Boolean> = setDialState.map { it != SetDialState.Idle }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), false)

    suspend fun refresh(waitForSettle: Boolean = true) {
        // Writing the current time gives requestTime a new value, which restarts items.
        requestTime.value = System.currentTimeMillis()
        if (waitForSettle) {
            // 给数据加载留出时间
            delay(1000)
        }
    }

    suspend fun loadThemeMarket(
        context: Context,
        deviceType: String,
        force: Boolean = false
    ): List<ThemeListResponseItem> {
        // A non-empty cache is returned without any network call unless force is set.
        if (!force && _themeMarketList.value.isNotEmpty()) {
            return _themeMarketList.value
        }
        val me = getListAll(
            context = context,
            projectCode = deviceType,
            categoryId = 0,
            page = 1,
            size = 20,
            perCategory = 6,
            isFree = false
        )
        // Without force this point is reached only with an empty cache, so an empty result leaves
        // it as it is; with force an empty result replaces the cache.
        if (me.isEmpty() && !force) return me // Return empty list to indicate fetch failure

        _themeMarketList.value = me
        return me
    }

    /**
     * Rows are matched by categoryId. Matched items are concatenated and deduplicated by dialId,
     * keeping the earlier (old) copy. total and hasMore come from the incoming row, blank strings
     * fall back to the old row's, and downloadCounts and itemOffers are combined with plus. E.g.
     * old dials 1,2 and incoming 2,3 for one category give 1,2,3.
     */
    private fun mergeThemeMarketRows(
        base: List<ThemeListResponseItem>,
        incoming: List<ThemeListResponseItem>,
    ): List<ThemeListResponseItem> {
        if (base.isEmpty()) return incoming
        if (incoming.isEmpty()) return base

        // associateBy keeps the last row when incoming repeats a categoryId, so only that one is
        // merged into the base row.
        val incomingByCategory = incoming.associateBy { it.categoryId }
        val merged = base.map { old ->
            val next = incomingByCategory[old.categoryId] ?: return@map old
            ThemeListResponseItem(
                items = (old.items + next.items).distinctBy { it.dialId },
                total = next.total,
                type = next.type.ifBlank { old.type },
                hasMore = next.hasMore,
                categoryId = old.categoryId,
                categoryName = next.categoryName.ifBlank { old.categoryName },
                categoryIcon = next.categoryIcon.ifBlank { old.categoryIcon },
                downloadCounts = old.downloadCounts + next.downloadCounts,
                itemOffers = old.itemOffers + next.itemOffers,
            )
        }.toMutableList()

        val existingIds = merged.map { it.categoryId }.toSet()
        // Categories not already present are appended after the base rows, in incoming order; with
        // repeated categoryIds every copy is appended.
        incoming.filterNot { it.categoryId in existingIds }.forEach(merged::add)
        return merged
    }

    /**
     * 主题市场分页加载：append=true 时按分类与已有列表合并，返回合并后的列表及是否还有更多。
     */
    suspend fun loadThemeMarketPaged(
        context: Context,
        deviceType: String,
        page: Int,
        pageSize: Int = 20,
        append: Boolean = false,
    ): Pair<List<ThemeListResponseItem>, Boolean> {
        val before = _themeMarketList.value
        // Counted before the fetch, so it measures the cache the new page is merged into.
        val previousItemCount = before.sumOf { it.items.size }
        val pageList = getListAll(
            context = context,
            projectCode = deviceType,
            categoryId = 0,
            page = page,
            size = pageSize,
            perCategory = 6,
            isFree = false,
        )
        // Without append the page replaces the cache, so an empty or failed page clears it; with
        // append an empty page leaves the base rows unchanged.
        val nextList = if (append) mergeThemeMarketRows(before, pageList) else pageList
        val incomingItemCount = pageList.sumOf { it.items.size }
        val nextItemCount = nextList.sumOf { it.items.size }
        val hasMoreFromServer = pageList.any { it.hasMore }
        val hasNewItems = nextItemCount > previousItemCount
        // Rules in order: an empty page ends paging; any row flagged hasMore continues it; an
        // appended page that added no new dialIds ends it; otherwise paging continues while the
        // page carried at least one item. E.g. append with all-duplicate items and no hasMore flag
        // gives false.
        val hasMore = when {
            pageList.isEmpty() -> false
            hasMoreFromServer -> true
            append && !hasNewItems -> false
            else -> incomingItemCount > 0
        }
        AppLogUtils.d(
            "ThemeMarketPaging",
            "loadThemeMarketPaged page=$page append=$append incomingRows=${pageList.size} incomingItems=$incomingItemCount oldItems=$previousItemCount mergedItems=$nextItemCount explicitHasMore=$hasMoreFromServer appendedNewItems=$hasNewItems hasMore=$hasMore"
        )
        _themeMarketList.value = nextList
        return nextList to hasMore
    }

    /**
     * 拉取「我的主题」主页数据并解析为 [ThemeListItem]；失败时返回空的 [ThemeListItem]。
     */
    suspend fun loadThemeMarketMain(
        context: Context,
        projectCode: String,
        page: Int = 1,
        pageSize: Int = 20
    ): ThemeListItem {
        val response = Service.getMyTheme(
            context,
            projectCode,
            null,
            page,
            pageSize
        )
        AppLogUtils.d(
            "ThemeMarketAPI",
            "getMyTheme response: code=${response.code}, msg=${response.msg}, rawData=${response.data}"
        )
        // Serializing for the debug log is wrapped so a failure there is only logged and never
        // affects the result; linkedMapOf keeps code, msg, data in that order.
        runCatching {
            val envelope = linkedMapOf(
                "code" to response.code,
                "msg" to response.msg,
                "data" to response.data,
            )
            val pretty = Gson().newBuilder().setPrettyPrinting().create().toJson(envelope)
            logLong(MY_THEME_DEBUG_TAG, "loadThemeMarketMain response JSON", pretty)
        }.onFailure { e ->
            AppLogUtils.e(MY_THEME_DEBUG_TAG, "serialize my-theme response failed", e)
        }
        // Success needs code 200 and non-null data. Any other response shows msg as a toast and
        // returns an empty ThemeListItem, while a parse exception returns one without a toast.
        if (response.code == 200 && response.data != null) {
            return try {
                // Items with their download counts and the history/favourite/purchased id sets.
                loadThemeMarketMainPage(response, context, projectCode)
            } catch (e: Exception) {
                AppLogUtils.e("DialStoreViewModel", "getListAll parse error", e)
                ThemeListItem()
            }
        } else {
            Toast.makeText(context, response.msg, Toast.LENGTH_SHORT).show()
            return ThemeListItem()
        }
    }

    /**
     * 拉取主题市场分类列表（page / page_size 以 JSON 形式传给接口）。
     */
    suspend fun getListAll(
        context: Context,
        projectCode: String,
        categoryId: Int = 0,
        page: Int = 1,
        size: Int = 20,
        perCategory: Int = 6,
        isFree: Boolean = false,
    ): List<ThemeListResponseItem> {
        // The request body is a JSON object with page and page_size, e.g. page 2 and size 20 give
        // page 2 and page_size 20.
        val params = hashMapOf<String, Any>(
            "page" to page,
            "page_size" to size,
        )
        val paramsJson = Gson().toJson(params)
        // The network call runs on IO and parsing on Default. parseListAll receives this view
        // model along with the response.
        val response = withContext(Dispatchers.IO) {
            Service.getThemeAll(context, projectCode, paramsJson)
        }
        AppLogUtils.d("ThemeMarketAPI", "getListAll response: code=${response.code}, rawData=${response.data}")
        if (response.code == 200 && response.data != null) {
            return try {
                withContext(Dispatchers.Default) {
                    // Banners and the per-category rows, with download counts and offers.
                    parseListAll(this@DialStoreViewModel, response)
                }
            } catch (e: Exception) {
                AppLogUtils.e("DialStoreViewModel", "getListAll parse error", e)
                // A parse failure returns the empty list straight from the try, so no toast is
                // shown for it.
                emptyList()
            }
        }
        // Reached only on a non-200 code or null data; the empty list is how loadThemeMarket and
        // loadThemeMarketPaged see a failed fetch.
        Toast.makeText(context, response.msg, Toast.LENGTH_SHORT).show()
        return emptyList()
    }

    /**
     * 专区主题列表：按 category_id 分页拉取，并解析为 DialData 列表。
     */
    suspend fun getList(
        context: Context,
        projectCode: String,
        categoryId: Int = 0,
        page: Int = 1,
        size: Int = 20,
        perCategory: Int = 6,
        isFree: Boolean = true,
    ): List<DialData> {
        val params = hashMapOf<String, Any>()
        // A categoryId of 0 leaves category_id out of the request; e.g. categoryId 5 sends
        // category_id 5, page, page_size and per_category.
        if(categoryId != 0){
             params["category_id"] = categoryId
        }
        params["page"] = page
        params["page_size"] = size
        params["per_category"] = perCategory
        val paramsJson = Gson().toJson(params)
        // Called on the caller's dispatcher; failures here return an empty list without a toast.
        val response = Service.getThemeList(context, projectCode, paramsJson)
        if (response.code == 200 && response.data != null) {
            return try {
                val gson = Gson()
                // Re-serializing data to a tree lets the same code handle a bare array or an
                // object wrapping one.
                val itemsJsonElement = gson.toJsonTree(response.data)
                val itemsArray = when {
                    itemsJsonElement.isJsonArray -> itemsJsonElement.asJsonArray
                    itemsJsonElement.isJsonObject -> itemsJsonElement.asJsonObject.extractItemsArray()
                    else -> null
                }
                if (itemsArray == null) {
                    AppLogUtils.e(
                        "DialStoreViewModel",
                        "getList items not found: ${gson.toJson(itemsJsonElement)}"
                    )
                    return emptyList()
                }

                // 先按 ThemeItem 解析，失败时按原始字段兜底解析
                val result = itemsArray.mapNotNull { el ->
                    val obj = if (el.isJsonObject) el.asJsonObject else return@mapNotNull null
                    // A Gson-mapped ThemeItem wins whenever mapping succeeds; only an exception or
                    // null falls back to the field-by-field parser, which drops entries without an
                    // id.
                    runCatching { gson.fromJson(obj, ThemeItem::class.java)?.toDialData() }.getOrNull()
                        ?: obj.toDialDataOrNull()
                }
                AppLogUtils.d(
                    "DialStoreViewModel",
                    "getList rawItems=${itemsArray.size()} mappedItems=${result.size} categoryId=$categoryId page=$page"
                )
                result.firstOrNull()?.let {
                    AppLogUtils.d(
                        "DialStoreViewModel",
                        "getList first item dialId=${it.dialId}, name=${it.name}, logo=${it.logo}"
                    )
                }
               result
            } catch (e: Exception) {
                AppLogUtils.e("DialStoreViewModel", "getList parse error", e)
                emptyList()
            }
        }
        return emptyList()
    }

    /**
     * The first key that is present and non-null decides, even when its value is an empty string;
     * asString throws for nested objects, and that exception reaches the caller.
     */
    internal fun JsonObject.stringOf(vararg keys: String): String {
        for (k in keys) {
            val el = get(k) ?: continue
            if (el.isJsonNull) continue
            return el.asString
        }
        return ""
    }

    /**
     * Each key is tried as int, then long, then a numeric string truncated to int; e.g. "12.7"
     * fails the first two and gives 12. A key no conversion accepts is skipped, and 0 is returned
     * when nothing matches, indistinguishable from a real 0.
     */
    internal fun JsonObject.intOf(vararg keys: String): Int {
        for (k in keys) {
            val el = get(k) ?: continue
            if (el.isJsonNull) continue
            runCatching { el.asInt }.getOrNull()?.let { return it }
            runCatching { el.asLong.toInt() }.getOrNull()?.let { return it }
            runCatching { el.asString.toDouble().toInt() }.getOrNull()?.let { return it }
        }
        return 0
    }

    /**
     * Like stringOf, but a value asString cannot read falls back to its JSON text, e.g. a nested
     * object yields its serialized form.
     */
    internal fun JsonObject.rawOf(vararg keys: String): String {
        for (k in keys) {
            val el = get(k) ?: continue
            if (el.isJsonNull) continue
            return runCatching { el.asString }.getOrElse { el.toString() }
        }
        return ""
    }

    internal fun JsonObject.boolOf(vararg keys: String): Boolean {
        for (k in keys) {
            val el = get(k) ?: continue
            if (el.isJsonNull) continue
            // Numbers read as strings here too, so 1 and 1.0 match the true set and 0 the false
            // set; "paid" counts as true only in this helper.
            runCatching { el.asString }.getOrNull()?.let { s ->
                val norm = s.trim().lowercase(Locale.ROOT)
                if (norm in setOf("1", "1.0", "true", "yes", "y", "paid")) return true
                if (norm in setOf("0", "0.0", "false", "no", "n")) return false
            }
            runCatching { el.asInt }.getOrNull()?.let { return it == 1 }
            runCatching { el.asLong }.getOrNull()?.let { return it == 1L }
            // For a primitive, asBoolean does not throw and parses other strings as false, so the
            // first present primitive always decides; e.g. 2 gives false through asInt, and
            // "maybe" gives false through asBoolean.
            runCatching { el.asBoolean }.getOrNull()?.let { return it }
        }
        return false
    }

    /**
     * Same reading rules as boolOf without "paid", returning null only when no key holds a
     * readable value; a string such as "paid" still ends as false through asBoolean.
     */
    private fun JsonObject.boolOfOrNull(vararg keys: String): Boolean? {
        for (k in keys) {
            val el = get(k) ?: continue
            if (el.isJsonNull) continue
            runCatching { el.asString }.getOrNull()?.let { s ->
                val norm = s.trim().lowercase(Locale.ROOT)
                if (norm in setOf("1", "1.0", "true", "yes", "y")) return true
                if (norm in setOf("0", "0.0", "false", "no", "n")) return false
            }
            runCatching { el.asInt }.getOrNull()?.let { return it == 1 }
            runCatching { el.asLong }.getOrNull()?.let { return it == 1L }
            runCatching { el.asBoolean }.getOrNull()?.let { return it }
        }
        return null
    }

    private fun parseOfferKind(raw: String): DialMarketOfferKind? {
        // Matching is trimmed and case-insensitive; blank or unknown strings give null, which
        // sends toDialMarketOffer to the is_free fallback.
        val v = raw.trim().lowercase(Locale.ROOT)
        return when (v) {
            "free", "gratis", "free_install" -> DialMarketOfferKind.FREE
            "charge", "paid", "price", "paid_install", "need_pay" -> DialMarketOfferKind.PAID
            "installed", "download", "install" -> DialMarketOfferKind.INSTALL
            else -> null
        }
    }

    private fun JsonObject.priceFromKeysOrNull(keys: Array<String>): Double? {
        for (k in keys) {
            val el = get(k) ?: continue
            if (el.isJsonNull) continue
            // The first key yielding a number wins; a value such as "¥12" fails every conversion,
            // and the next key is tried.
            val d = runCatching { el.asDouble }.getOrNull()
                ?: runCatching { el.asString.trim().toDoubleOrNull() }.getOrNull()
                ?: runCatching { el.asInt.toDouble() }.getOrNull()
                ?: runCatching { el.asLong.toDouble() }.getOrNull()
            if (d != null) return d
        }
        return null
    }

    /** 人民币（元）；单位为 fen/cent 时按分换算。 */
    private fun JsonObject.priceYuanOrNull(): Double? {
        val unit = stringOf("price_unit", "priceUnit", "currency_unit").trim().lowercase(Locale.ROOT)
        val raw = priceFromKeysOrNull(
            arrayOf(
                "current_price_cny", "price_cny", "cny_price", "rmb_price",
                "current_price", "price", "sale_price", "salePrice", "amount", "money", "yuan", "fee",
                "pay_amount", "payAmount"
            )
        ) ?: return null
        // Only fen or cent divide by 100, e.g. price 1990 with price_unit "fen" gives 19.9; a
        // missing unit reads as "" and the raw value is kept.
        if (unit == "fen" || unit == "cent") return raw / 100.0
        return raw
    }

    /** 美元；单位为 cent/usd_cent 时按美分换算。 */
    private fun JsonObject.priceUsdOrNull(): Double? {
        val unit = stringOf("price_unit_usd", "usd_unit", "currency_unit_usd").trim().lowercase(Locale.ROOT)
        val raw = priceFromKeysOrNull(
            arrayOf("current_price_usd", "price_usd", "usd_price", "dollar_price", "amount_usd", "usd_amount")
        ) ?: return null
        // E.g. price_usd 299 with usd_unit "usd_cent" gives 2.99; any other unit keeps the raw
        // value.
        if (unit == "cent" || unit == "usd_cent") return raw / 100.0
        return raw
    }

    internal fun JsonObject.toDialMarketOffer(): DialMarketOffer {
        val cny = priceYuanOrNull()
        val usd = priceUsdOrNull()
        val kindStr = stringOf("offer_kind", "offerKind", "kind", "charge_type", "chargeType")
        val fromStr = parseOfferKind(kindStr)
        // An explicit kind string overrides is_free; e.g. kind "need_pay" gives PAID even when
        // is_free is 1.
        if (fromStr != null) {
            return DialMarketOffer(kind = fromStr, cnyPrice = cny, usdPrice = usd)
        }
        // true gives FREE and false gives PAID, while INSTALL applies only when no free key holds
        // a readable value; prices are attached in every case and may be null.
        val kind = when (boolOfOrNull("is_free", "isFree", "free")) {
            true -> DialMarketOfferKind.FREE
            false -> DialMarketOfferKind.PAID
            null -> DialMarketOfferKind.INSTALL
        }
        return DialMarketOffer(
            kind = kind,
            cnyPrice = cny,
            usdPrice = usd
        )
    }

    /**
     * 根据接口返回结构解析 DialData：
     * - 兼容根字段：dial_id/dialId/watch_face_id/watchFaceId/id
     * - 兼容资源字段：download_url/downloadUrl/url
     * - 兼容类型字段：ota_type/otaType、dial_type/dialType/type_id
     * - 兼容分辨率字段：type
     */
    internal fun JsonObject.toDialDataOrNull(): DialData? {
        val dialId = stringOf("dial_id", "dialId", "watch_face_id", "watchFaceId", "id")
        // Entries without any id key are dropped; the id is kept as written, e.g. "3.0", and
        // normalized later by setPending and downloadAndSetDial.
        if (dialId.isBlank()) return null
        val thumbnail = stringOf("thumbnail", "thumb", "cover", "icon")
        val logo = stringOf("logo", "image", "img", "preview")
        return DialData(
            dialId = dialId,
            name = stringOf("name", "dial_name", "title", "watch_face_name", "watchFaceName"),
            logo = if (thumbnail.isBlank()) logo else thumbnail,
            descr = stringOf("descr", "desc", "description"),
            dialType = intOf("dial_type", "dialType", "type_id"),
            downloadUrl = stringOf("download_url", "downloadUrl", "url"),
            crc = stringOf("crc"),
            watchVersion = stringOf("watch_version", "watchVersion"),
            hex = stringOf("hex"),
            otaType = stringOf("ota_type", "otaType"),
            screenType = intOf("screen_type", "screenType"),
            imageType = stringOf("image_type", "imageType"),
            type = stringOf("type"),
            pd_id_alias = stringOf("pd_id_alias", "pdIdAlias")
        )
    }

    fun setPending(item: DialData) {
        val normalizedDialId = normalizeDialId(item.dialId)
        // Comparison uses the normalized id and ignores case, so "3.0" matches a current id of
        // "3"; re-selecting the face already on the watch leaves the state unchanged.
        if (currentId.value.equals(normalizedDialId, ignoreCase = true)) {
            AppLogUtils.d(
                SET_DIAL_TAG,
                "setPending ignored: already current, dialIdRaw=${item.dialId}, dialIdNorm=$normalizedDialId, currentId=${currentId.value}, name=${item.name}"
            )
            return
        }
        AppLogUtils.d(
            SET_DIAL_TAG,
            "setPending: dialIdRaw=${item.dialId}, dialIdNorm=$normalizedDialId, name=${item.name}, imageType=${item.imageType}, downloadUrl=${item.downloadUrl}"
        )
        pendingData = item
        // Leaving Idle is what makes showBottomSheet turn true.
        _setDialState.value = SetDialState.Pending(item)
        AppLogUtils.d(
            SET_DIAL_TAG,
            "setPending success: state=${_setDialState.value::class.simpleName}, showBottomSheetExpected=true, dialIdNorm=$normalizedDialId"
        )
    }

    fun setPendingInfo(item: DialData) {
        pendInfoData = item
    }

    val pendingInfo: DialData?
        get() = pendInfoData

    /**
     * 获取指定 watchFaceId 的 download_count（来自 theme detail）。
     */
    internal suspend fun fetchDownloadCountByDetail(
        context: Context,
        projectCode: String,
        watchFaceId: String,
    ): Int? {
        // Returns null on a non-200 code, null data, non-object data or any exception; when the
        // detail has none of the count keys, intOf yields 0 rather than null.
        return try {
            val resp = Service.getThemeDetail(
                context = context,
                watchFaceId = watchFaceId,
                projectCode = projectCode,
            )
            if (resp.code != 200 || resp.data == null) {
                AppLogUtils.w("DialStoreViewModel", "fetchDownloadCountByDetail failed: watchFaceId=$watchFaceId, code=${resp.code}, msg=${resp.msg}")
                null
            } else {
                val root = Gson().toJsonTree(resp.data)
                if (!root.isJsonObject) {
                    null
                } else {
                    root.asJsonObject.intOf(
                        "download_count",
                        "downloadCount",
                        "downloads",
                        "download_num",
                        "count",
                        "download_times",
                        "downloadTotal",
                    ).also {
                        AppLogUtils.d("DialStoreViewModel", "fetchDownloadCountByDetail success: watchFaceId=$watchFaceId, count=$it")
                    }
                }
            }
        } catch (e: Exception) {
            AppLogUtils.e("DialStoreViewModel", "fetchDownloadCountByDetail exception, watchFaceId=$watchFaceId", e)
            null
        }
    }

    /**
     * 下载表盘文件并通过 BLE 传输到手表。
     */
    fun downloadAndSetDial(context: Context, item: DialData): Job = viewModelScope.launch(Dispatchers.IO) {
        // A second call while an install runs returns at once without touching the state; the try
        // starts only after the flag is claimed, so a rejected call cannot release another
        // install's flag.
        if (!installInProgress.compareAndSet(false, true)) {
            AppLogUtils.w(SET_DIAL_TAG, "downloadAndSetDial ignored: another install is running, dialId=${item.dialId}")
            return@launch
        }
        try {
        val normalizedDialId = normalizeDialId(item.dialId)
        // The connection state is read once; only LeDisconnected aborts here, so any other state
        // proceeds to the download.
        val currentConn = LeManager.connectionFlow.value
        AppLogUtils.d(
            SET_DIAL_TAG,
            "downloadAndSetDial start: dialIdRaw=${item.dialId}, dialIdNorm=$normalizedDialId, name=${item.name}, imageType=${item.imageType}, downloadUrl=${item.downloadUrl}, connState=${currentConn::class.simpleName}"
        )
        // Each early failure shows Failed for two seconds and then returns to Idle, keeping the
        // sheet visible meanwhile.
        if (currentConn is LeDisconnected) {
            AppLogUtils.e(SET_DIAL_TAG, "abort: device disconnected before download")
            _setDialState.value = SetDialState.Failed(context.getString(R.string.dial_download_failed))
            delay(2000)
            _setDialState.value = SetDialState.Idle
            return@launch
        }

        if (item.downloadUrl.isBlank()) {
            AppLogUtils.e(SET_DIAL_TAG, "abort: empty downloadUrl for dialId=${item.dialId}")
            _setDialState.value = SetDialState.Failed(context.getString(R.string.dial_download_failed))
            delay(2000)
            _setDialState.value = SetDialState.Idle
            return@launch
        }

        // 下载阶段显示下载进度
        _setDialState.value = SetDialState.Downloading(item, 0f)

        // Each progress callback replaces the state with a new Downloading carrying the reported
        // value.
        val downloadResult = downloadDialBinary(item.downloadUrl) { p ->
            _setDialState.value = SetDialState.Downloading(item, p)
        }
        val imageData = downloadResult.getOrNull()
        // Both a failed result and a successful null payload count as a download failure.
        if (!downloadResult.isSuccess || imageData == null) {
            AppLogUtils.e(
                SET_DIAL_TAG,
                "downloadAndSetDial failed before transmit: ${downloadResult.exceptionOrNull()?.message}"
            )
            _setDialState.value = SetDialState.Failed(context.getString(R.string.dial_download_failed))
            delay(2000)
            _setDialState.value = SetDialState.Idle
            return@launch
        }

        AppLogUtils.d(SET_DIAL_TAG, "start transmit: bytes=${imageData.size}, dialId=${item.dialId}")
        // Progress is forced to full and held for 300 ms before the state switches to
        // Transmitting.
        _setDialState.value = SetDialState.Downloading(item, 1f)

        delay(300)

        // 切到“发送中”状态
        _setDialState.value = SetDialState.Transmitting(item, 0f)

        val fileType = UpgradeFileType.WATCH_FACE
        val message = StartOtaMessage(0, fileType, imageData)

        // The SDK reports progress as 0..1.
        LeManager.requestUpdate(message)
            .catch { e -> handleDownloadAndSetDialError(this@DialStoreViewModel, context, e) }
            .collect(DownloadAndSetDialProgressCollector(this@DialStoreViewModel, item))

        // Success is decided by the state still being Transmitting after the flow ends; any other
        // state written during collection skips this branch and the cache update.
        if (_setDialState.value is SetDialState.Transmitting) {
            AppLogUtils.d(SET_DIAL_TAG, "transmit success: dialId=${item.dialId}, imageType=${item.imageType}")
            _setDialState.value = SetDialState.Success

            // 切表盘成功：更新本地表盘缓存
            SharedPreferencesUtils.updateDialCache(
                context,
                normalizedDialId,
                item.imageType.toIntOrNull(),
                item.logo
            )
            AppLogUtils.d(
                SET_DIAL_TAG,
                "dial cache updated: dialId=$normalizedDialId, imageId=${item.imageType.toIntOrNull()}, logo=${item.logo}"
            )
        }
        // Every path reaching the end, successful or not, waits two seconds and then returns to
        // Idle, hiding the sheet.
        delay(2000)
            _setDialState.value = SetDialState.Idle
        } finally {
            // Runs on every exit, including early returns, exceptions and cancellation, so later
            // installs can start.
            installInProgress.set(false)
        }
    }

    fun tryHideSheet() {
        // While isUpdating is true the call is ignored and the sheet stays; otherwise the pending
        // dial is dropped and Idle hides the sheet.
        if(!setDialState.value.isUpdating){
            pendingData = null
            _setDialState.value = SetDialState.Idle
        }
    }

    /**
     * Uses the same thumbnail-over-logo rule as toDialDataOrNull; the dialId is copied unchanged.
     */
    private fun ThemeItem.toDialData(): DialData = DialData(
        dialId = dialId,
        name = name,
        logo = if (thumbnail.isNotBlank()) thumbnail else logo,
        descr = descr,
        dialType = dialType,
        downloadUrl = downloadUrl,
        crc = crc,
        watchVersion = watchVersion,
        hex = hex,
        otaType = otaType,
        screenType = screenType,
        imageType = imageType,
        type = type,
        pd_id_alias = pd_id_alias
    )

    private fun JsonObject.extractItemsArray(): JsonArray? {
        // Lookup order is items, list, then data.items and data.list; the first array wins, and
        // keys holding non-array values are skipped.
        val items = this["items"]
        if (items != null && items.isJsonArray) return getAsJsonArray("items")

        val list = this["list"]
        if (list != null && list.isJsonArray) return getAsJsonArray("list")

        val data = this["data"]
        if (data != null && data.isJsonObject) {
            val dataObj = getAsJsonObject("data")
            val nestedItems = dataObj["items"]
            if (nestedItems != null && nestedItems.isJsonArray) return dataObj.getAsJsonArray("items")
            val nestedList = dataObj["list"]
            if (nestedList != null && nestedList.isJsonArray) return dataObj.getAsJsonArray("list")
        }
        return null
    }

    /**
     * 从根对象或 data 下的 banners 字段解析 banner 列表。
     */
    internal fun parseBanners(root: JsonElement): List<ThemeMarketBanner> {
        if (!root.isJsonObject) return emptyList()
        val obj = root.asJsonObject
        // A top-level banners array takes priority over data.banners; anything else gives an empty
        // list.
        val bannersArr: JsonArray? = when {
            obj["banners"]?.isJsonArray == true -> obj.getAsJsonArray("banners")
            obj["data"]?.isJsonObject == true && obj.getAsJsonObject("data")["banners"]?.isJsonArray == true ->
                obj.getAsJsonObject("data").getAsJsonArray("banners")
            else -> null
        }
        if (bannersArr == null) return emptyList()
        // Non-object entries and banners without an image URL are dropped.
        return bannersArr.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            el.asJsonObject.toThemeBannerOrNull()
        }
    }

    private fun JsonObject.toThemeBannerOrNull(): ThemeMarketBanner? {
        val url = stringOf("image_url", "imageUrl", "image", "banner_url", "bannerUrl")
        if (url.isBlank()) return null
        // The id becomes 0 when missing, and blank optional strings become null so callers can
        // tell absent from present.
        return ThemeMarketBanner(
            id = intOf("id"),
            imageUrl = url,
            jumpType = stringOf("jump_type", "jumpType"),
            webUrl = stringOf("web_url", "webUrl").takeIf { it.isNotBlank() },
            nativeType = stringOf("native_type", "nativeType").takeIf { it.isNotBlank() },
            watchFaceId = stringOf("watch_face_id", "watchFaceId", "target_id", "targetId")
                .takeIf { it.isNotBlank() },
        )
    }
}
