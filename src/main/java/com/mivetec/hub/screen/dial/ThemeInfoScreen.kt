/*
 * Shows the detail screen for one market dial theme and shares a DialStoreViewModel with the theme
 * market screen whenever that screen is on the back stack. State for this screen only, such as
 * file size, download count, offer, tags, collected flag and dialog visibility, lives in
 * remembered holders. A single reloadThemeInfoContent call fills these holders, and
 * ThemeInfoColumnContent reads and changes them. The view model's set-dial state blocks the back
 * key, shows the result dialog and triggers one download report per dial id after a successful
 * set.
 */
package com.mivetec.hub.screen.dial

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.paging.compose.collectAsLazyPagingItems
import com.ixreno.core.LeManager
import com.mivetec.core.model.LeDisconnected
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.screen.user.isVipUser
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Passes the state holders themselves, not their current values, down to the content and loader
 * functions, so code outside this function can update them and cause this screen to recompose.
 */
@Composable
fun ThemeInfo(navController: NavController) {
    val context = LocalContext.current
    // 优先复用主题市场页（THEME_MARKET）返回栈条目上的 ViewModel，使两个页面共享同一份状态；找不到该条目时回落到当前 owner。
    val currentBackStackEntry = navController.currentBackStackEntry
    // Keyed on the current entry, so the lookup runs again when navigation changes.
    // getBackStackEntry throws when the route is not on the stack, and runCatching turns that into
    // null.
    val marketEntry = remember(currentBackStackEntry) {
        runCatching { navController.getBackStackEntry("THEME_MARKET") }.getOrNull()
    }
    // With the market entry as owner, viewModel returns the instance already stored in that
    // entry's ViewModelStore, so choices made on the market page are visible here.
    val dialStoreViewModel: DialStoreViewModel = if (marketEntry != null) {
        viewModel(viewModelStoreOwner = marketEntry)
    } else {
        viewModel()
    }

    val dialStoreItems = dialStoreViewModel.items.collectAsLazyPagingItems()
    // This read runs on every recomposition. Only its first result seeds dialInfo below, because
    // the remember initializer runs once; it is also handed to reloadThemeInfoContent.
    val pendingDialInfo = SharedPreferencesUtils.getPendingDialInfo(context)
        ?: dialStoreViewModel.pendingInfo

    // 当前查看的主题信息，可能为空，渲染时需判空。
    val dialInfo = remember { mutableStateOf<DialData?>(pendingDialInfo) }

    // 设备信息在未连接时为空。
    val deviceInfo = remember { mutableStateOf<DeviceInfo?>(null) }

    LaunchedEffect(Unit) {
        // 进入页面时优先读取本地缓存的待处理主题信息，缺省再回落到 ViewModel 中的占位信息。
        dialInfo.value = SharedPreferencesUtils.getPendingDialInfo(context) ?: dialStoreViewModel.pendingInfo
    }

    val connectionState = LeManager.connectionFlow.collectAsStateWithLifecycle()
    val currentId = dialStoreViewModel.currentId.collectAsStateWithLifecycle()
    val setDialCmdState = dialStoreViewModel.setDialState.collectAsState()
    val showSheet = dialStoreViewModel.showBottomSheet.collectAsState()

    val gradientBlue = ExtendedTheme.colors.gradientBlueAlpha
    val gradientPink = ExtendedTheme.colors.gradientPinkAlpha
    val vipBadgeContentColor = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.12f)
    val vipBadgeContainerColor = MaterialTheme.colorScheme.surface
    val dialOperationNotAvailableMessage = stringResource(R.string.dial_operation_not_available)
    val installTip = stringResource(R.string.dial_install)

    // 中文、日文、韩文直接拼接，其他语言在两段文案之间加空格。
    val vipBadgeText = stringResource(R.string.vip_badge)
    val dialFreeText = stringResource(R.string.dial_free)
    // Lowercasing with Locale.ROOT keeps the language check independent of the default locale's
    // case rules. For example, "zh" joins the two strings directly, while "en" gives "vip free"
    // style text with a space.
    val promoBadgeText = when (Locale.getDefault().language.lowercase(Locale.ROOT)) {
        "zh", "ja", "ko" -> vipBadgeText + dialFreeText
        else -> "$vipBadgeText $dialFreeText"
    }

    val coroutineScope = rememberCoroutineScope()

    // 记录已上报下载的表盘 id，避免同一表盘在重组时重复上报。
    var lastMarkedDownloadDialId by remember { mutableStateOf<String?>(null) }

    val fileSize = remember { mutableStateOf<String?>(null) }
    val downloadCount = remember { mutableStateOf(0) }
    val detailOffer = remember { mutableStateOf(DialMarketOffer()) }
    val detailResolvedItem = remember { mutableStateOf<DialData?>(null) }
    val isCollected = remember { mutableStateOf(false) }
    val showUnavailableDialog = remember { mutableStateOf(false) }
    val showVipDialog = remember { mutableStateOf(false) }
    val showInstallDialog = remember { mutableStateOf(false) }
    val showDownloadDialog = remember { mutableStateOf(false) }
    val orderProductId = remember { mutableStateOf<Int?>(null) }
    val previewCache = remember { mutableStateOf(emptyMap<String, DialMarketOffer>()) }
    val detailTags = remember { mutableStateOf(emptyList<String>()) }
    val detailDescription = remember { mutableStateOf<String?>(null) }
    val detailAlreadyPaid = remember { mutableStateOf(false) }

    // 设置表盘过程中拦截返回键。
    BackHandler(enabled = setDialCmdState.value.isUpdating) {
    }

    // Read once while this screen stays in composition, so a login or VIP change made while the
    // screen is open is not seen here. region falls back to 1 when there is no user.
    val user = remember { UserStore.getUser(context) }
    val isVip = remember { user != null && user.isVipUser() }
    val region = remember { user?.region ?: 1 }

    // Keyed on Unit, so it runs once when the screen enters composition and fills the detail
    // holders through reloadThemeInfoContent.
    LaunchedEffect(Unit) {
        reloadThemeInfoContent(
            dialStoreViewModel, detailTags, detailDescription, detailAlreadyPaid, detailResolvedItem,
            context, deviceInfo, dialInfo, pendingDialInfo, fileSize, downloadCount, detailOffer,
            isCollected, orderProductId
        )
    }

    LaunchedEffect(connectionState.value) {
        val disconnected = connectionState.value is LeDisconnected
    }

    // 设置成功后上报一次下载；参数不全时只记录日志。进入 Pending 时清除标记，以便下次成功后再次上报。
    LaunchedEffect(setDialCmdState.value, dialInfo.value?.dialId, deviceInfo.value?.deviceType) {
        if (setDialCmdState.value is SetDialState.Success) {
            val dialId = dialInfo.value?.dialId
            val address = deviceInfo.value?.address
            val deviceType = deviceInfo.value?.deviceType
            if (!dialId.isNullOrBlank() && !address.isNullOrBlank() && !deviceType.isNullOrBlank()
                && lastMarkedDownloadDialId != dialId
            ) {
                lastMarkedDownloadDialId = dialId
                // Launched in the remembered scope instead of the effect's own coroutine, so the
                // report keeps running when the effect's keys change and the effect restarts.
                coroutineScope.launch {
                    reportMarkDownload(dialId, address, context, deviceType)
                }
            } else if (!dialId.isNullOrBlank()) {
                AppLogUtils.w(
                    "setMarkDownload",
                    "skip mark download: dialId=$dialId, deviceSnBlank=${address.isNullOrBlank()}, projectCode=$deviceType"
                )
            }
        }
        if (setDialCmdState.value is SetDialState.Pending) {
            lastMarkedDownloadDialId = null
        }
    }

    // The flag passed to ResultDialog picks success or failure. Confirming the dialog hands
    // control back to the view model to hide the sheet.
    if (setDialCmdState.value.hasResult()) {
        ResultDialog(setDialCmdState.value is SetDialState.Success) {
            // 用户确认结果后关闭底部弹层。
            dialStoreViewModel.tryHideSheet()
        }
    }

    // Keyed on both values, so a change to either one logs the new pair.
    LaunchedEffect(showSheet.value, setDialCmdState.value) {
        AppLogUtils.d(
            "ThemeInfoSheet",
            "sheet visibility changed: showSheet=${showSheet.value}, state=${setDialCmdState.value::class.simpleName}"
        )
    }

    Box(modifier = Modifier.fillMaxSize()) {
        ColumnBackgroundDark(
            navActive = "home",
            enableOuterScroll = false,
            navController = navController
        ) {
            // Arguments are passed by position, so their order must match the parameter order of
            // ThemeInfoColumnContent.
            ThemeInfoColumnContent(
                showSheet, setDialCmdState, dialStoreViewModel, region, coroutineScope, context, currentId,
                navController, dialOperationNotAvailableMessage, showUnavailableDialog, dialInfo, deviceInfo,
                isCollected, vipBadgeContentColor, vipBadgeContainerColor, fileSize, downloadCount, detailTags,
                detailDescription, installTip, detailOffer, isVip, detailResolvedItem, detailAlreadyPaid,
                showVipDialog, promoBadgeText, dialStoreItems, previewCache, connectionState, orderProductId,
                showInstallDialog, showDownloadDialog
            )
        }
    }
}
