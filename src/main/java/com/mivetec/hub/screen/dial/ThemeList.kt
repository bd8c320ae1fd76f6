/*
 * Fetches pages of watch-face themes for the category held by a shared view model, turns loosely
 * shaped JSON into DialData items plus a price offer per dial id, and shows them in a three-column
 * grid that refreshes and pages. ThemeList owns the paging state as remembered Compose state
 * holders and passes the same holders to loadPage, so one load's flags and list are seen by every
 * trigger: the first-page effect, pull-to-refresh, load-more and the scroll observer. loadPage
 * keeps a single load in flight through the isLoading flag and always clears its flags in a
 * finally block. The top-level helpers read each field from the first of several alternative key
 * names, so differently named server fields map onto one model.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import com.ixreno.core.LeManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mivetec.hub.R
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.network.Service
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.PagingDebug
import com.mivetec.hub.ui.conpenont.PagingList
import com.mivetec.hub.ui.theme.LocalExtendedColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Returns the string of the first key that is present and not JSON null, so a present but empty
 * value (for example "dial_id": "") ends the search and later keys are not tried. Nothing is
 * caught here, so an element that cannot be read as a string throws out of this call.
 */
internal fun stringOf(obj: JsonObject, vararg keys: String): String {
    for (k in keys) {
        val el = obj.get(k) ?: continue
        if (el.isJsonNull) continue
        return el.asString
    }
    return ""
}

/**
 * Like stringOf, the first present non-null key decides the result, but a value that is not
 * numeric yields 0 without trying later keys; for example "12" gives 12 and "abc" gives 0.
 */
internal fun intOf(obj: JsonObject, vararg keys: String): Int {
    for (k in keys) {
        val el = obj.get(k) ?: continue
        if (el.isJsonNull) continue
        return runCatching { el.asInt }.getOrDefault(0)
    }
    return 0
}

/**
 * The first present non-null key decides; a value that can't be read as a boolean gives false
 * rather than moving on to the next key.
 */
internal fun boolOf(obj: JsonObject, vararg keys: String): Boolean {
    for (k in keys) {
        val el = obj.get(k) ?: continue
        if (el.isJsonNull) continue
        return runCatching { el.asBoolean }.getOrDefault(false)
    }
    return false
}

/**
 * Three-valued flag read: true, false, or null when no key carries a value. Unlike boolOf, it
 * accepts the numeric and yes/no spellings that servers commonly send.
 */
private fun boolOfOrNull(obj: JsonObject, vararg keys: String): Boolean? {
    for (k in keys) {
        val el = obj.get(k) ?: continue
        if (el.isJsonNull) continue
        // Recognised spellings are matched after trimming and lowercasing, so " TRUE " and "Y" are
        // true and "0.0" is false.
        runCatching { el.asString }.getOrNull()?.let { s ->
            val v = s.trim().lowercase(Locale.ROOT)
            if (v in setOf("1", "1.0", "true", "yes", "y")) return true
            if (v in setOf("0", "0.0", "false", "no", "n")) return false
        }
        // Reached only when the string did not match either set. A number other than 1 (for
        // example 2) gives false. A string primitive falls through to asBoolean, which Gson parses
        // with Boolean.parseBoolean, so unmatched text such as "maybe" also ends as false rather
        // than null.
        runCatching { el.asInt }.getOrNull()?.let { return it == 1 }
        runCatching { el.asLong }.getOrNull()?.let { return it == 1L }
        runCatching { el.asBoolean }.getOrNull()?.let { return it }
    }
    return null
}

/**
 * Maps a free-form charge label to an offer kind, ignoring case and surrounding spaces; for
 * example "Need_Pay" gives PAID. An unknown label gives null so the caller can fall back to the
 * is_free flags.
 */
private fun parseOfferKind(raw: String): DialMarketOfferKind? {
    return when (raw.trim().lowercase(Locale.ROOT)) {
        "paid", "price", "charge", "need_pay", "paid_install" -> DialMarketOfferKind.PAID
        "free", "gratis", "free_install" -> DialMarketOfferKind.FREE
        "download", "install", "installed" -> DialMarketOfferKind.INSTALL
        else -> null
    }
}

/**
 * Takes the first price key whose value yields a number under any of the attempts. A present but
 * unparseable value moves on to the next key, so {"current_price": "", "price": 9.9} gives 9.9. If
 * no key yields a number, the result is null.
 */
private fun priceYuanOrNull(obj: JsonObject): Double? {
    val priceKeys = arrayOf(
        "current_price", "original_price",
        "price", "sale_price", "salePrice",
        "amount", "money", "yuan", "fee", "pay_amount", "payAmount"
    )
    for (k in priceKeys) {
        val el = obj.get(k) ?: continue
        if (el.isJsonNull) continue
        // Each attempt is wrapped in runCatching, so a parse failure only skips to the next
        // attempt and never escapes this function.
        runCatching { el.asDouble }.getOrNull()?.let { return it }
        runCatching { el.asString.trim().toDoubleOrNull() }.getOrNull()?.let { return it }
        runCatching { el.asInt.toDouble() }.getOrNull()?.let { return it }
        runCatching { el.asLong.toDouble() }.getOrNull()?.let { return it }
    }
    return null
}

/**
 * An explicit kind label takes priority. Otherwise the is_free flags decide, and if neither is
 * present the offer is INSTALL. The price is attached whichever kind is chosen.
 */
private fun toDialMarketOffer(obj: JsonObject): DialMarketOffer {
    val price = priceYuanOrNull(obj)
    // stringOf stops at the first present key, so an unrecognised "offer_kind" value hides a
    // usable "kind" value and the flag fallback is used instead.
    val kind = parseOfferKind(
        stringOf(obj, "offer_kind", "offerKind", "kind", "charge_type", "chargeType")
    )
    if (kind != null) {
        return DialMarketOffer(kind = kind, cnyPrice = price)
    }
    // For example, "is_free": "no" with no kind label gives PAID, and no flag at all gives
    // INSTALL.
    val fallbackKind = when (boolOfOrNull(obj, "is_free", "isFree", "free")) {
        true -> DialMarketOfferKind.FREE
        false -> DialMarketOfferKind.PAID
        null -> DialMarketOfferKind.INSTALL
    }

    return DialMarketOffer(kind = fallbackKind, cnyPrice = price)
}

/**
 * Returns null when no usable id is found, and loadPage then drops the element. Every other field
 * defaults to "" or 0 when its keys are missing.
 */
internal fun toDialDataOrNull(obj: JsonObject): DialData? {
    val id = stringOf(obj, "dial_id", "dialId", "id")
    if (id.isBlank()) return null
    // A non-blank thumbnail wins over the logo/image keys; the second group is used only when all
    // thumbnail keys are missing or blank.
    val thumb = stringOf(obj, "thumbnail", "thumb", "cover", "icon")
    val logo2 = stringOf(obj, "logo", "image", "img", "preview")
    return DialData(
        dialId = id,
        name = stringOf(obj, "name", "dial_name", "title"),
        logo = if (thumb.isBlank()) logo2 else thumb,
        descr = stringOf(obj, "descr", "desc", "description"),
        dialType = intOf(obj, "dial_type", "dialType", "type_id"),
        downloadUrl = stringOf(obj, "download_url", "downloadUrl", "url"),
        crc = stringOf(obj, "crc"),
        watchVersion = stringOf(obj, "watch_version", "watchVersion"),
        hex = stringOf(obj, "hex"),
        otaType = stringOf(obj, "ota_type", "otaType"),
        screenType = intOf(obj, "screen_type", "screenType"),
        imageType = stringOf(obj, "image_type", "imageType"),
        type = stringOf(obj, "type"),
        pd_id_alias = stringOf(obj, "pd_id_alias", "pdIdAlias"),
    )
}

/**
 * Flattens the "items" (or, failing that, "list") arrays of every category object into one array,
 * in category order. Entries that are not objects, or that have neither array, are skipped.
 * Returns null when nothing was collected, so an empty result looks the same as a missing list.
 */
private fun mergeCategoryItems(categories: JsonArray): JsonArray? {
    val merged = JsonArray()
    for (c in categories) {
        if (!c.isJsonObject) continue
        val obj = c.asJsonObject
        val items = obj.get("items")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: continue
        items.forEach { merged.add(it) }
    }
    return if (merged.size() > 0) merged else null
}

/**
 * Looks for the item array first at the top level, then inside a "data" object, each time trying
 * "items", then "list", then "categories" in that order.
 */
private fun extractItemsArray(obj: JsonObject): JsonArray? {
    obj.get("items")?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
    obj.get("list")?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
    // A top-level "categories" array ends the search even if merging finds nothing, so a "data"
    // object is not consulted in that case.
    obj.get("categories")?.takeIf { it.isJsonArray }?.let { return mergeCategoryItems(it.asJsonArray) }

    // A "data" value that is an array, or a primitive, gives null here; only a data object is
    // searched.
    val dataEl = obj.get("data") ?: return null
    return if (dataEl.isJsonObject) {
        val data = obj.getAsJsonObject("data")
        data.get("items")?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
        data.get("list")?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
        data.get("categories")?.takeIf { it.isJsonArray }?.let { return mergeCategoryItems(it.asJsonArray) }
        null
    } else {
        null
    }
}

// 加载一页（替换或追加）
internal suspend fun loadPage(
    pagingLogTag: String,
    categoryId: Int,
    context: Context,
    isLoadingState: MutableState<Boolean>,
    currentPageState: MutableIntState,
    hasMoreState: MutableState<Boolean>,
    isLoadingMoreState: MutableState<Boolean>,
    deviceTypeState: State<String>,
    gson: Gson,
    itemsState: MutableState<List<DialData>>,
    offersState: MutableState<Map<String, DialMarketOffer>>,
    isRefreshingState: MutableState<Boolean>,
    page: Int,
    append: Boolean = false,
) {
    // The delegated locals read and write the caller's holders directly, so every assignment below
    // is visible to the composable and to any other loader sharing them.
    var isLoading by isLoadingState
    var currentPage by currentPageState
    var hasMore by hasMoreState
    var isLoadingMore by isLoadingMoreState
    val deviceType = deviceTypeState
    var items by itemsState
    var itemOffers by offersState
    var isRefreshing by isRefreshingState
    // Only one load runs at a time: a call made while another is in flight returns without
    // touching state, whether it is a refresh, a first page or an append.
    if (isLoading) {
        AppLogUtils.d(pagingLogTag, "loadPage blocked: page=$page append=$append reason=isLoading currentPage=$currentPage hasMore=$hasMore")
        return
    }
    // Appends stop once hasMore is false; a replacing load (append = false) is still allowed and
    // can set hasMore again.
    if (append && !hasMore) {
        AppLogUtils.d(pagingLogTag, "loadPage blocked: page=$page append=$append reason=noMore currentPage=$currentPage hasMore=$hasMore")
        return
    }

    // Set before the try so that the finally block, which clears these flags, runs for every path
    // that got past the guards, including early returns and cancellation.
    isLoading = true
    if (append) isLoadingMore = true

    try {
        // Page size 20 here must match the threshold of 20 used below to decide whether more pages
        // exist.
        val body = hashMapOf(
            "category_id" to categoryId,
            "page" to page,
            "page_size" to 20
        )
        val json = Gson().toJson(body)

        AppLogUtils.d(
            pagingLogTag,
            "request: page=$page append=$append currentPage=$currentPage hasMore=$hasMore body=$json deviceType=${deviceType.value} categoryId=$categoryId"
        )

        // Cancellation is rethrown so the calling coroutine stops normally. Any other failure ends
        // the load with hasMore = false, leaving the current items and currentPage unchanged.
        val res = try {
            Service.getThemeList(context, deviceType.value, json)
        } catch (ce: CancellationException) {
            AppLogUtils.d(
                pagingLogTag,
                "request cancelled: page=$page append=$append currentPage=$currentPage hasMore=$hasMore reason=${ce::class.simpleName}"
            )
            throw ce
        } catch (e: Exception) {
            AppLogUtils.e("ThemeList", "loadPage request failed: page=$page", e)
            AppLogUtils.e(
                pagingLogTag,
                "request exception: page=$page append=$append currentPage=$currentPage hasMore=$hasMore",
                e
            )
            // Turning hasMore off stops further appends after a network error until a replacing
            // load succeeds.
            hasMore = false
            return
        }
        val code = res.code
        val msg = res.msg
        val dataAny = res.data
        val dataType = dataAny?.javaClass?.simpleName

        AppLogUtils.d(
            pagingLogTag,
            "response envelope: page=$page append=$append code=$code msg=$msg dataType=$dataType"
        )
        // Logging the whole envelope is wrapped in runCatching, so a serialisation error is logged
        // and the load continues to parsing.
        runCatching {
            val full = gson.toJson(
                linkedMapOf(
                    "code" to res.code,
                    "msg" to res.msg,
                    "data" to res.data,
                )
            )
            // Log lines are split into chunks of at most 3500 characters.
            val limit = 3500
            if (full.length > limit) {
                var off = 0
                var part = 1
                // Ceiling division gives the part count; for an 8000-character body it is (8000 +
                // 3499) / 3500 = 3, logged as 0–3500, 3500–7000 and 7000–8000.
                val total = (full.length + limit - 1) / limit
                while (off < full.length) {
                    val end = minOf(off + limit, full.length)
                    AppLogUtils.d(
                        pagingLogTag,
                        "response full json: page=$page append=$append [part $part/$total]\n${full.substring(off, end)}"
                    )
                    off = end
                    part++
                }
            } else {
                AppLogUtils.d(pagingLogTag, "response full json: page=$page append=$append\n$full")
            }
        }.onFailure {
            AppLogUtils.e(pagingLogTag, "response full json serialize failed: page=$page append=$append", it)
        }

        // A non-200 code or missing data is treated like a request failure: the list is kept and
        // paging stops.
        if (res.code != 200 || res.data == null) {
            AppLogUtils.e("ThemeList", "loadPage api failed: page=$page code=${res.code} msg=${res.msg}")
            AppLogUtils.e(
                pagingLogTag,
                "api failed: page=$page append=$append code=${res.code} msg=${res.msg}"
            )
            hasMore = false
            return
        }

        // res.data is turned into a JSON tree so that both a bare array and an object wrapping one
        // can be handled the same way.
        val jsonEl = Gson().toJsonTree(res.data)
        // Any other shape, or an object where no array is found, gives null; that yields zero
        // items, which replaces the list with an empty one or adds nothing when appending.
        val arr = when {
            jsonEl.isJsonArray -> jsonEl.asJsonArray
            jsonEl.isJsonObject -> extractItemsArray(jsonEl.asJsonObject)
            else -> null
        }

        // newItems keeps server order. newOffers is keyed by dial id, so a later element with the
        // same id overwrites the earlier offer.
        val newItems = ArrayList<DialData>()
        val newOffers = LinkedHashMap<String, DialMarketOffer>()
        if (arr != null) {
            arr.forEach { el ->
                if (!el.isJsonObject) return@forEach
                val obj = el.asJsonObject
                // Non-object elements and objects without an id are skipped silently. Skipped
                // elements do not count toward itemCount, so they affect the hasMore decision.
                val data = toDialDataOrNull(obj) ?: return@forEach
                newItems += data
                newOffers[data.dialId] = toDialMarketOffer(obj)
            }
        }

        val prevCount = items.size
        val itemCount = newItems.size
        val foundNewItems = itemCount > 0

        PagingDebug.logServerCheck(pagingLogTag, page, append, itemCount, foundNewItems)

        // Append keeps existing items and adds only ids not yet in the list. HashSet.add also
        // drops ids repeated within the new batch.
        if (append) {
            val currentIds = HashSet(items.map { it.dialId })
            val uniqueItems = newItems.filter { currentIds.add(it.dialId) }
            items = items + uniqueItems
            // Map addition lets the new offers win, and it also takes offers for ids whose items
            // were skipped as duplicates.
            itemOffers = itemOffers + newOffers

            PagingDebug.logDuplicateCheck(
                pagingLogTag,
                fetched = itemCount,
                uniqueAdded = uniqueItems.size,
                duplicateSkipped = itemCount - uniqueItems.size,
                page = page,
                append = append
            )

            // More pages are assumed only when a full page came back and at least one item was
            // new. For example, 20 fetched with 5 duplicates gives 15 added and hasMore = true; 12
            // fetched gives false; 20 fetched, all duplicates, gives false and stops paging.
            hasMore = foundNewItems && uniqueItems.isNotEmpty() && itemCount >= 20
        } else {
            items = newItems            // 关键：用新数据替换列表
            itemOffers = newOffers
            // A replacing load keeps the server list as is, without removing duplicate ids.
            hasMore = foundNewItems && (itemCount >= 20)
        }

        // currentPage advances only after a successful response, so failed loads leave the page
        // number where it was for the next attempt.
        currentPage = page

        AppLogUtils.d(
            pagingLogTag,
            "response parsed: page=$page append=$append rawArraySize=${arr?.size() ?: -1} newItems=$itemCount oldSize=$prevCount newTotal=${items.size} hasMore=$hasMore newOffers=${newOffers.size}"
        )
        PagingDebug.logUiSnapshot(
            tag = pagingLogTag,
            items = items,
            idSelector = { it.dialId },
            page = page,
            append = append,
        )

        if (newItems.isNotEmpty()) {
            AppLogUtils.d(
                pagingLogTag,
                "sample items: ${newItems.take(3).joinToString(" | ") { "id=${it.dialId},name=${it.name}" }}"
            )
        }
    } finally {
        // Runs on success, failure, early return and cancellation. A non-append load also ends the
        // refresh indicator, even if a first-page load, not a refresh, started it.
        isLoading = false
        if (append) isLoadingMore = false else isRefreshing = false
        AppLogUtils.d(
            pagingLogTag,
            "loadPage end: page=$page append=$append currentPage=$currentPage hasMore=$hasMore isLoading=$isLoading isRefreshing=$isRefreshing isLoadingMore=$isLoadingMore totalItems=${items.size}"
        )
    }
}

/**
 * Screen composable: resolves shared view models from the THEME_MARKET back-stack entry, reloads
 * page 1 whenever the category or device type changes, and renders items three per row with
 * paging, refresh, a selected marker and price actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThemeList(
    navController: NavController,
    pageTitle: String? = null
) {
    // This pretty-printing, null-keeping Gson is used by loadPage only to log the response
    // envelope; parsing uses a separate default instance.
    val gson = remember { GsonBuilder().setPrettyPrinting().serializeNulls().create() }
    val context = LocalContext.current
    // Computed once per composition lifetime; falls back to region 1 when no user is stored.
    val region = remember {
        UserStore.getUser(context)?.region ?: 1
    }
    // getBackStackEntry throws if no THEME_MARKET destination is on the back stack, so this screen
    // must be reached from that route.
    val parentEntry = remember(navController.currentBackStackEntry) {
        navController.getBackStackEntry("THEME_MARKET")
    }
    // 与 THEME_MARKET 共享 ViewModel，categoryId 变化时重新加载分页
    val dialVM: DialStoreViewModel = viewModel(parentEntry)
    // Resolved from the same parent entry, so the category chosen on the market screen is read
    // here.
    val themeViewModel: ThemeViewModel = viewModel(parentEntry)
    val deviceType = LeManager.data.deviceType.collectAsStateWithLifecycle()
    // Reading intValue during composition makes this screen recompose, and the first-page effect
    // restart, when the category changes.
    val categoryId = themeViewModel.categoryId.intValue
    val scope = rememberCoroutineScope()

    val currentViewModelStoreOwner = LocalViewModelStoreOwner.current
        ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // Scoped to the nearest ViewModelStoreOwner rather than THEME_MARKET, so it can be a different
    // instance from dialVM. It is used only for the currently installed id.
    val dialVM2: DialStoreViewModel = viewModel(viewModelStoreOwner = currentViewModelStoreOwner)

    val pagingLogTag = "ThemeListPaging"

    // 数据状态管理
    val itemsHolder = remember { mutableStateOf<List<DialData>>(emptyList()) }
    // Offers are held apart from the items and looked up by dial id when each cell is drawn.
    val offersHolder = remember { mutableStateOf<Map<String, DialMarketOffer>>(emptyMap()) }
    val currentPageHolder = remember { mutableIntStateOf(1) }
    val hasMoreHolder = remember { mutableStateOf(true) }
    val isLoadingHolder = remember { mutableStateOf(false) }
    val isRefreshingHolder = remember { mutableStateOf(false) }
    val isLoadingMoreHolder = remember { mutableStateOf(false) }
    val items by itemsHolder
    val itemOffers by offersHolder
    val currentPage by currentPageHolder
    val hasMore by hasMoreHolder
    val isLoading by isLoadingHolder
    val isRefreshing by isRefreshingHolder
    val isLoadingMore by isLoadingMoreHolder

    // Remembered once; it keys both list effects and is passed to PagingList so scroll position
    // and paging observe the same state.
    val listState = rememberLazyListState()

    // Latest values for the scroll observer, which is keyed only on the list state
    val hasMoreState = rememberUpdatedState(hasMore)
    val isRefreshingState = rememberUpdatedState(isRefreshing)
    val isLoadingMoreState = rememberUpdatedState(isLoadingMore)
    val isLoadingState = rememberUpdatedState(isLoading)
    val currentPageState = rememberUpdatedState(currentPage)
    val itemsSizeState = rememberUpdatedState(items.size)

    // Holds the dial id shown with a selected marker; the match below ignores letter case.
    val currentIdState = dialVM2.currentId.collectAsStateWithLifecycle()

    // Drives both the result dialog and the overlay flag, so each set-dial state change recomposes
    // the screen.
    val setDialState by dialVM.setDialState.collectAsState()
    val topBarTitle = pageTitle?.takeIf { it.isNotBlank() } ?: stringResource(id = R.string.ai_online_dial)
    val showUpdatingOverlay = setDialState.isUpdating
    // While an update is in progress, back presses are consumed and do nothing, so the screen
    // stays until the update ends.
    BackHandler(enabled = showUpdatingOverlay) { }

    // Restarts on a category or device-type change and loads page 1 in replace mode. Because
    // loadPage returns early while a load is running, a change made during another load does not
    // start a new request.
    LaunchedEffect(
        categoryId,
        deviceType.value,
    ) {
        AppLogUtils.d("ThemeList", "categoryId=$categoryId, deviceType=${deviceType.value}")
        // Nothing is requested until the device type is known; the effect runs again when the
        // value becomes non-blank.
        if (deviceType.value.isBlank()) return@LaunchedEffect
        loadPage(
            pagingLogTag, categoryId, context, isLoadingHolder, currentPageHolder, hasMoreHolder,
            isLoadingMoreHolder, deviceType, gson, itemsHolder, offersHolder, isRefreshingHolder, 1
        )
    }
    // Shown for both success and failure results; dismissing asks the view model to hide its
    // sheet.
    if (setDialState.hasResult()) {
        ResultDialog(
            result = setDialState is SetDialState.Success,
            onDismiss = { dialVM.tryHideSheet() }
        )
    }

    // The outer scroll is turned off so that the paging list is the only scrolling container.
    ColumnBackgroundDark(
        navActive = "home",
        enableOuterScroll = false,
        navController = navController
    ) {
        CenterAlignedTopAppBar(
            title = {},
            navigationIcon = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BackButtonLight(navController, MaterialTheme.colorScheme.onBackground.copy(0.8f))
                    Text(
                        topBarTitle,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = MaterialTheme.typography.labelLarge.fontSize,
                    )
                }
            },
            actions = {
                IconButton(onClick = { navController.navigate("THEME_MAIN") }) {
                    // Tint Unspecified keeps the drawable's own colours.
                    Icon(painterResource(R.drawable.ic_my_theme), stringResource(R.string.dial_my_wallpaper), tint = Color.Unspecified)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )
        // Items are grouped three per row. Each row's key joins its dial ids, so ids a,b,c,d give
        // the rows "a|b|c" and "d". When appended items fill a partial last row, its key changes
        // (for example "d" becomes "d|e|f") and the list treats it as a new item.
        items.chunked(3)
            .map { rowItems ->
                ThemeGridRow(
                    rowKey = rowItems.joinToString("|") { item ->
                        item.dialId
                    },
                    items = rowItems
                )
            }
            .let { rows ->
                LaunchedEffect(
                    listState,
                    rows
                ) {
                    // Logs only; it runs each time the rows list differs from the previous one.
                    AppLogUtils.d(pagingLogTag, "rows changed: rows=${rows.size} firstVisible=${listState.firstVisibleItemIndex}")
                }

                // Loads the next page once the list is scrolled near its end
                LaunchedEffect(listState, categoryId) {
                    // Keyed on the category as well, so the observer restarts with the current
                    // categoryId instead of keeping one captured from an earlier category.
                    autoLoadMore(
                        listState, hasMoreState, isRefreshingState, isLoadingMoreState, isLoadingState,
                        currentPageState, itemsSizeState, pagingLogTag, categoryId, context,
                        isLoadingHolder, currentPageHolder, hasMoreHolder, isLoadingMoreHolder, deviceType,
                        gson, itemsHolder, offersHolder, isRefreshingHolder
                    )
                }

                // The weight lets the list take the height left below the top bar.
                PagingList(
                    items = rows,
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f),
                    listState = listState,
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = 0.dp,
                        end = 16.dp,
                        bottom = 28.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    isRefreshing = isRefreshing,
                    onRefresh = {
                        scope.launch {
                            // Reads the isLoading value captured at the last composition;
                            // loadPage's own guard still blocks a second concurrent load.
                            if (isLoading) return@launch
                            onRefresh(
                                pagingLogTag, categoryId, context, isLoadingHolder, currentPageHolder, hasMoreHolder,
                                isLoadingMoreHolder, deviceType, gson, itemsHolder, offersHolder, isRefreshingHolder
                            )
                        }
                    },
                    isLoadingMore = isLoadingMore,
                    hasMore = hasMore,
                    onLoadMore = {
                        scope.launch {
                            // Uses the categoryId captured at composition and the same holders, so
                            // this trigger shares the in-flight guard with all the others.
                            themeListLoadMore(
                                pagingLogTag, isRefreshingHolder, isLoadingMoreHolder, hasMoreHolder, currentPageHolder,
                                itemsHolder, categoryId, context, isLoadingHolder, deviceType, gson, offersHolder
                            )
                        }
                    },
                    key = { rowItem -> rowItem.rowKey },
                    itemContent = { rowItem ->
                        val modifierRow = Modifier.fillMaxWidth()
                        val horizontalArrangementRow = Arrangement.spacedBy(8.dp)
                        val verticalAlignmentRow = Alignment.Top
                        val rowItemSize = rowItem.items.size
                        Row(
                            modifier = modifierRow,
                            horizontalArrangement = horizontalArrangementRow,
                            verticalAlignment = verticalAlignmentRow
                        ) {
                            // key keeps each cell's composition tied to its dial id when a row's
                            // contents change.
                            rowItem.items.forEach { item ->
                                key(item.dialId) {
                                    val modifierColumn = Modifier
                                        .weight(1f)
                                        .fillMaxWidth()
                                        .padding(horizontal = 0.dp, vertical = 8.dp)
                                    val horizontalAlignmentColumn = Alignment.CenterHorizontally
                                    Column(
                                        modifier = modifierColumn,
                                        horizontalAlignment = horizontalAlignmentColumn
                                    ) {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                        ) {
                                            // Tapping the image and tapping the offer action both
                                            // open the same detail flow for the item.
                                            AsyncImage(
                                                model = item.logo,
                                                contentDescription = "",
                                                modifier = Modifier
                                                    .align(Alignment.TopStart).clickable {
                                                        openThemeInfo(navController, dialVM, context, item)
                                                    }
                                                    .padding(bottom = 6.dp)
                                                    .fillMaxWidth()
                                                    .aspectRatio(1.86f)
                                                    .clip(RoundedCornerShape(12))
                                                    .border(
                                                        BorderStroke(
                                                            1.dp,
                                                            Color.White
                                                        ),
                                                        RoundedCornerShape(8.dp)
                                                    ),
                                                contentScale = ContentScale.Crop
                                            )
                                            // Only the cell whose id matches the current id gets
                                            // the marker; with no current id no cell matches.
                                            if (currentIdState.value.equals(item.dialId, ignoreCase = true)) {
                                                Icon(
                                                    painter = painterResource(R.drawable.con_icon_selected),
                                                    contentDescription = null,
                                                    modifier = Modifier.align(Alignment.TopEnd)
                                                        .size(16.dp),
                                                    tint = Color.Unspecified
                                                )
                                            }
                                        }
                                        // The fallback string is used only when name is null;
                                        // stringOf never returns null, so a missing name from
                                        // parsing shows as blank text.
                                        val nameText = item.name ?: stringResource(R.string.dial_unknown_name)
                                        Text(
                                            nameText,
                                            modifier = Modifier.Companion.fillMaxWidth(),
                                            color = LocalExtendedColors.current.cardArrowIconColor,
                                            fontSize = MaterialTheme.typography.bodySmall.fontSize,
                                            textAlign = TextAlign.Companion.Center,
                                            overflow = TextOverflow.Companion.Ellipsis,
                                            maxLines = 1,
                                        )
                                        // A dial without a parsed offer falls back to a default
                                        // DialMarketOffer instead of showing nothing.
                                        DialMarketOfferAction(
                                            offer = itemOffers[item.dialId] ?: DialMarketOffer(),
                                            region = region,
                                            onClick = {
                                                openThemeInfo(navController, dialVM, context, item)
                                            },
                                            modifier = Modifier.fillMaxWidth()
                                        )
                                    }
                                }
                            }

                            // Pads a short last row with weighted spacers so its cells keep
                            // one-third widths; a row of 1 gets 2 spacers, and a full row gets
                            // none.
                            repeat(3 - rowItemSize) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                )
            }

    }

}

/**
 * Category chip: a selected chip uses the primary colour with white text, others use the extended
 * card colours; the whole box is clickable.
 */
@Composable
fun CategoryItem(
    category: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val bgColor = if (isSelected) {
        MaterialTheme.colorScheme.primary
    } else {
        LocalExtendedColors.current.myCardBackground
    }

    // The clip comes before the background so the fill follows the rounded corners.
    Box(
        modifier = Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .clickable(onClick = onClick)
    ) {
        Text(
            text = category,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 24.dp),
            color = if (isSelected)
                Color.White
            else
                LocalExtendedColors.current.cardArrowIconColor,
            fontSize = MaterialTheme.typography.titleMedium.fontSize
        )
    }
}
