/*
 * Shows the user's orders as a paged list with pull-to-refresh. MyOrdersScreen keeps the list,
 * page number, more, loading and refresh flags and the error text in remembered MutableStates. It
 * hands the same holders to loadOrderPage, which writes them, and to the refresh and load-more
 * actions, while the list and footer recompose from them. Page 1 loads once on entry, and a
 * snapshotFlow over the list layout calls the load-more action when the last visible row nears the
 * end. Each row passes through MyOrdersScreenContent.orderItemContent into OrderCard, with
 * mapOrderStatus and formatAmount supplying the status styling and the amount string.
 */
package com.mivetec.hub.screen.user

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import com.google.gson.Gson
import com.mivetec.hub.BackButton
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.network.Service
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.LocalExtendedColors
import java.util.Locale
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Sent as the request size and used as the fallback page_size. When the response gives no total,
 * hasMore stays true only while a page returns at least this many items.
 */
private const val ORDER_PAGE_SIZE = 20

/** 我的订单：分页列表，下拉刷新，接近底部时加载下一页。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyOrdersScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val orderListState = rememberLazyListState()
    // These holders are remembered so they survive recomposition. loadOrderPage writes them, and
    // the list, footer and pull indicator read them.
    val ordersState = remember { mutableStateOf<List<OrderItem>>(emptyList()) }
    val pageState = remember { mutableStateOf(0) }
    val hasMoreState = remember { mutableStateOf(true) }
    val loadingState = remember { mutableStateOf(false) }
    val loadingMoreState = remember { mutableStateOf(false) }
    val refreshingState = remember { mutableStateOf(false) }
    val errorTextState = remember { mutableStateOf<String?>(null) }
    // Both actions are built once per composition from the same state holders, so they work on the
    // values the screen renders.
    val refreshAction = remember {
        OrderRefreshAction(context, orderListState, ordersState, pageState, hasMoreState, loadingState, loadingMoreState, refreshingState, errorTextState)
    }
    val loadMoreAction = remember {
        OrderLoadMoreAction(context, orderListState, ordersState, pageState, hasMoreState, loadingState, loadingMoreState, refreshingState, errorTextState)
    }

    // Keyed on Unit, so the first page loads once when the screen enters composition, not on each
    // recomposition. append = false makes loadingState the busy flag and the result replaces the
    // list.
    LaunchedEffect(Unit) {
        loadOrderPage(context, orderListState, ordersState, pageState, hasMoreState, loadingState, loadingMoreState, refreshingState, errorTextState, targetPage = 1, append = false)
    }
    // orderListState is remembered, so this collector starts once. Each change of (total item
    // count, last visible index) goes to nearBottom, and load-more runs when the last visible
    // index is within two of the end. lastVisible is -1 while nothing is laid out, and total
    // counts the footer item too. Example: 20 orders plus the footer give total 21, so load-more
    // fires once index 19, the 20th order, is visible.
    LaunchedEffect(orderListState) {
        val nearBottom = NearBottomCollector(pageState, hasMoreState, loadingMoreState, ordersState)
        snapshotFlow {
            orderListState.layoutInfo.totalItemsCount to (orderListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1)
        }
            .distinctUntilChanged()
            .onEach { nearBottom.emit(it) }
            .filter { (total, lastVisible) -> total > 0 && lastVisible >= total - 2 }
            .collect { loadMoreAction.run() }
    }

    ColumnBackgroundDark(enableOuterScroll = false, navController = navController) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackButton(navController)
            Text(
                text = stringResource(R.string.my_orders),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // onRefresh is a plain callback, so the refresh runs in the remembered scope, which is
        // cancelled when the screen leaves composition. The spinner shows while refreshingState is
        // true.
        PullToRefreshBox(
            isRefreshing = refreshingState.value,
            onRefresh = { scope.launch { refreshAction.run() } },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                state = orderListState,
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The key is orderNo, or the id when orderNo is blank. Keys must be unique across
                // the list, since LazyColumn rejects a key used twice.
                items(ordersState.value, key = { it.orderNo.ifBlank { it.id.toString() } }) { order ->
                    MyOrdersScreenContent.orderItemContent(order)
                }
                // The footer is always one extra item, which is why totalItemsCount above is the
                // order count plus one.
                item {
                    // Checks run in order, so an error text beats every other state even when
                    // orders are shown. An empty list during the first load shows the loading
                    // text, and null hides the footer.
                    val footer = when {
                        errorTextState.value != null -> errorTextState.value
                        ordersState.value.isEmpty() && !loadingState.value -> stringResource(R.string.order_empty)
                        loadingState.value || loadingMoreState.value -> stringResource(R.string.loading)
                        !hasMoreState.value -> stringResource(R.string.order_no_more)
                        else -> null
                    }
                    if (footer != null) {
                        Text(
                            text = footer,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                            color = LocalExtendedColors.current.cardArrowIconColor,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Loads one page of `/api/v1/order/list`. Page 1 replaces the list; later pages are appended.
 * The page and hasMore states follow the response's meta (total, page, page_size).
 */
internal suspend fun loadOrderPage(
    context: Context,
    orderListState: LazyListState,
    ordersState: MutableState<List<OrderItem>>,
    pageState: MutableState<Int>,
    hasMoreState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    errorTextState: MutableState<String?>,
    targetPage: Int,
    append: Boolean,
) {
    // Append loads use loadingMoreState and all others use loadingState. refreshingState is not
    // set here; it is only read for the log line.
    val busy = if (append) loadingMoreState else loadingState
    busy.value = true
    try {
        val body = Service.getOrderList(context, targetPage, ORDER_PAGE_SIZE)
        // On a failure code, the server's msg becomes the error, or the generic failed text when
        // msg is blank. The list, page and hasMore stay as they were, and finally still clears the
        // busy flag.
        if (!isApiSuccessCode(body.code)) {
            errorTextState.value = body.msg.ifBlank { context.getString(R.string.order_load_failed) }
            return
        }
        val gson = Gson()
        val data = anyToMap(body.data)
        // The data map is serialized back to JSON and parsed as OrderListData. A null result or
        // missing items give an empty list.
        val list = gson.fromJson(gson.toJson(data), OrderListData::class.java)?.items.orEmpty()
        // Missing meta fields fall back to total 0, the requested page and ORDER_PAGE_SIZE.
        val meta = OrderPageMeta(
            total = data.int_("total") ?: 0,
            page = data.int_("page") ?: targetPage,
            pageSize = data.int_("page_size") ?: ORDER_PAGE_SIZE,
        )
        // A first-page load replaces the list and drops any earlier pages; later pages are
        // concatenated onto it.
        ordersState.value = if (append) ordersState.value + list else list
        pageState.value = meta.page
        // With a total, more remains while fewer orders are loaded: total 45 gives true after 40
        // are loaded and false at 45. Without a total, a full page implies more: 20 items with
        // page size 20 give true, 7 give false.
        hasMoreState.value = if (meta.total > 0) ordersState.value.size < meta.total else list.size >= meta.pageSize
        // Clearing the error after success lets the footer fall back to the empty, loading or
        // no-more text.
        errorTextState.value = null
        AppLogUtils.d("MyOrdersScreen", "loaded page=${meta.page} items=${list.size} total=${meta.total} refreshing=${refreshingState.value} first=${orderListState.firstVisibleItemIndex}")
    } catch (e: Exception) {
        // Any exception from the request or the parsing sets the generic failed text. The list is
        // only replaced after parsing succeeds.
        AppLogUtils.e("MyOrdersScreen", "load page $targetPage failed", e)
        errorTextState.value = context.getString(R.string.order_load_failed)
    } finally {
        // Runs on success, on the early return and on exceptions, so the busy flag is cleared on
        // every exit path.
        busy.value = false
    }
}

/** Order status → label and colour (paid/success, failed, pending, cancelled/closed, refunded). */
internal fun mapOrderStatus(
    status: String,
    success: String,
    failed: String,
    pending: String,
    cancelled: String,
    refunded: String,
): OrderStatusUi = when (status.trim().lowercase(Locale.ROOT)) {
    "paid", "success", "succeeded", "completed" -> OrderStatusUi(success, Color(0xFF27AE60))
    "failed" -> OrderStatusUi(failed, Color(0xFFE5484D))
    "pending" -> OrderStatusUi(pending, Color(0xFFFF9F0A))
    "cancelled", "canceled", "closed" -> OrderStatusUi(cancelled, Color(0xFF8C93A2))
    "refunded" -> OrderStatusUi(refunded, Color(0xFF5E6675))
    else -> OrderStatusUi(status, Color(0xFF8C93A2))
}

/** Amount in fen → yuan with two decimals: 990 → "9.90". */
internal fun formatAmount(amount: Int): String = String.format(Locale.ROOT, "%.2f", amount / 100.0)

/**
 * Card for one order: a header with category and status, a row with thumbnail, name, date and
 * amount, then the order number, which copies on tap. The card's own onTap is a no-op.
 */
@Composable
internal fun OrderCard(
    categoryTitle: String,
    productName: String,
    statusLabel: String,
    statusColor: Color,
    amountText: String,
    isMember: Boolean,
    isPending: Boolean,
    productThumbnail: String?,
    dateText: String,
    orderNo: String,
) {
    val context = LocalContext.current
    // Read during composition, because stringResource can't be called inside the non-composable
    // click lambda below.
    val copiedText = stringResource(R.string.order_no_copied)
    MyCard(modifier = Modifier.fillMaxWidth(), onTap = {}, color = LocalExtendedColors.current.myCardBackground) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = categoryTitle,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(text = statusLabel, color = statusColor, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                val thumbModifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp))
                // Member orders always show the VIP drawable. Other orders with a null or blank
                // thumbnail show icon_more, and the rest load the URL, cropped to the same 48.dp
                // rounded square.
                if (isMember || productThumbnail.isNullOrBlank()) {
                    Image(
                        painter = painterResource(if (isMember) R.drawable.ic_vip else R.drawable.icon_more),
                        contentDescription = null,
                        modifier = thumbModifier,
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    AsyncImage(model = productThumbnail, contentDescription = null, modifier = thumbModifier, contentScale = ContentScale.Crop)
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = productName, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyMedium)
                    Text(text = dateText, color = LocalExtendedColors.current.cardArrowIconColor, style = MaterialTheme.typography.bodySmall)
                }
                // Pending orders tint the amount with the status color; all others use
                // onBackground.
                Text(
                    text = amountText,
                    color = if (isPending) statusColor else MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Tapping the order number copies it.
            Box(
                modifier = Modifier.fillMaxWidth().clickable {
                    // Puts the order number on the clipboard as plain text labelled order_no, then
                    // shows the copied toast.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("order_no", orderNo))
                    Toast.makeText(context, copiedText, Toast.LENGTH_SHORT).show()
                }
            ) {
                Text(
                    text = stringResource(R.string.order_no_format, orderNo),
                    color = LocalExtendedColors.current.cardArrowIconColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
