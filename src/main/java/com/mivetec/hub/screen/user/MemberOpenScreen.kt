/*
 * Builds the membership center screen: it loads the current user and the plan list, then shows a
 * header, a plan carousel for non-members, benefit cards laid out for the available width, a
 * redeem-code entry, and for non-members a bottom bar with the price and an agreement checkbox.
 * Plan data comes from Service.getMembershipPlans as loosely typed maps, and parseMembershipPlans
 * turns each entry into a MemberPlanUiModel with prices in fen formatted for the user's region.
 * The selected plan, the agreement check and dialog visibility live in remembered states inside
 * MemberOpenScreen and are shared by the bottom bar, the product popup and the pay dialog.
 * startMemberPay is called only from a MemberPayOrderDialog pay callback, and it receives the
 * loading states and the user state so the loading dialog follows the payment.
 */
package com.mivetec.hub.screen.user

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.BackButton
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.ui.conpenont.AppActionDialog
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Log tag for the debug line written when the benefit layout's width or screen class changes.
 */
private const val MEMBER_BENEFIT_LAYOUT_TAG = "MemberBenefitLayout"
/**
 * Log tag for warnings about plan loading on this screen.
 */
private const val MEMBER_PAY_UI_TAG = "MemberPayUI"

// Suspends for a moment so pending state changes can reach composition.
internal suspend fun yieldPayLoadingFrame() {
    delay(1)
}

/**
 * Holds all screen state in remembered values, so it survives recomposition but not leaving the
 * screen. The loader effect fills user and memberPlans, and the UI below reads them. The dialogs
 * read the flags that the bottom bar, the header and the popups set.
 */
@Composable
fun MemberOpenScreen(navController: NavController) {
    val context = LocalContext.current
    // Starts from the stored user so the first frame can render; the LaunchedEffect below replaces
    // it with fresher info when available.
    val user = remember { mutableStateOf(UserStore.getUser(context)) }
    // Index into memberPlans.value. Every read either clamps it with coerceIn or uses getOrNull,
    // so a stale index after the list changes never throws.
    val selectedPlanIndex = remember { mutableStateOf(0) }
    val showProductOrder = remember { mutableStateOf(false) }
    val showPayOrder = remember { mutableStateOf(false) }
    val isPaymentLoading = remember { mutableStateOf(false) }
    val isOrderLoading = remember { mutableStateOf(false) }
    val showPrivacy = remember { mutableStateOf(false) }
    // Despite its name, this holds whether the user has ticked the agreement checkbox. It is
    // passed as agreementChecked to the bottom bar and the product popup, so both show the same
    // tick.
    val bottomBarExpanded = remember { mutableStateOf(false) }
    // Measured height of the bottom bar in pixels, written by onSizeChanged. It stays 0 until the
    // bar has been laid out once.
    val bottomBarHeight = remember { mutableStateOf(0) }
    val memberPlans = remember { mutableStateOf<List<MemberPlanUiModel>>(emptyList()) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Pixel height converted to dp plus an 8 dp gap. For example, a 168 px bar at density 2.0
    // gives 84 dp + 8 dp = 92 dp of bottom padding, so the last scroll content can scroll above
    // the overlaid bar.
    val bottomSpace = with(density) { bottomBarHeight.value.toDp() + 8.dp }
    // Resolved here because stringResource can only be called during composition, not inside the
    // LaunchedEffect coroutine or the parser.
    val recommendText = stringResource(R.string.member_plan_recommend)
    // Localized fallback names. The parser uses them when a plan has a blank name, and to
    // recognise a continuous monthly plan by its display name.
    val planDefaultNames = MemberPlanDefaultNames(
        day = stringResource(R.string.member_plan_default_day),
        week = stringResource(R.string.member_plan_default_week),
        monthOnce = stringResource(R.string.member_plan_default_month_once),
        monthRecurring = stringResource(R.string.member_plan_default_month_recurring),
        month = stringResource(R.string.member_plan_default_month),
        quarter = stringResource(R.string.member_plan_default_quarter),
        year = stringResource(R.string.member_plan_default_year),
        member = stringResource(R.string.member_plan_default_member)
    )

    // Runs once when the screen enters composition. It refreshes the user, falling back to the
    // stored user if getUserInfo gives null, then fetches plans. Any non-200 code or an empty
    // parsed list leaves memberPlans empty, which hides the carousel, the bottom bar and the
    // non-member order dialogs.
    LaunchedEffect(Unit) {
        user.value = UserStore.getUserInfo(context) ?: UserStore.getUser(context)
        val res = Service.getMembershipPlans(context)
        if (res.code == 200) {
            // Region falls back to 1 when there is no user, so prices use the non-USD fields and
            // the ¥ prefix.
            val plansUiModel = parseMembershipPlans(res.data, recommendText, user.value?.region ?: 1, planDefaultNames)
            if (plansUiModel.isNotEmpty()) {
                memberPlans.value = plansUiModel
                // coerceIn(0, lastIndex) is only safe on a non-empty list, because lastIndex is -1
                // for an empty one. The isNotEmpty check above guarantees this.
                selectedPlanIndex.value = selectedPlanIndex.value.coerceIn(0, plansUiModel.lastIndex)
            } else {
                memberPlans.value = emptyList()
                AppLogUtils.w(MEMBER_PAY_UI_TAG, "getMembershipPlans success but plans empty: code=${res.code}, msg=${res.msg}")
            }
        } else {
            memberPlans.value = emptyList()
            AppLogUtils.w(MEMBER_PAY_UI_TAG, "getMembershipPlans failed: code=${res.code}, msg=${res.msg}")
        }
    }

    // Derived on every recomposition from the current user, so it flips as soon as the user state
    // is replaced, for example after a payment updates it.
    val vipUser = user.value.isVipUser()
    val userRegion = user.value?.region ?: 1
    // Treats the theme as dark when the background luminance is at most 0.5. Panel and subtitle
    // colors are then picked to contrast with it.
    val isDarkTheme = MaterialTheme.colorScheme.background.luminance() <= 0.5f
    val panelColor = if (isDarkTheme) Color(0xFF171A20) else Color(0xFFF6F7FA)
    val subtitleColor = if (isDarkTheme) Color(0xFF8C93A2) else Color(0xFF5E6675)
    // Both title and URL are passed through Uri.encode so characters such as &, ? or = inside them
    // cannot split the LEGAL_WEB query string. A null URL becomes an empty url argument.
    val onMemberAgreementClick: (String?) -> Unit = { url ->
        val title = context.getString(R.string.member_open_bottom_member_agreement)
        val encodedTitle = Uri.encode(title)
        val encodedUrl = Uri.encode(url.orEmpty())
        navController.navigate("LEGAL_WEB?title=$encodedTitle&url=$encodedUrl")
    }
    // Same route as the membership agreement, differing only in the title resource. The URL is
    // supplied by the bottom bar or popup that calls it.
    val onAutoRenewClick: (String?) -> Unit = { url ->
        val title = context.getString(R.string.member_open_bottom_auto_renew_agreement)
        val encodedTitle = Uri.encode(title)
        val encodedUrl = Uri.encode(url.orEmpty())
        navController.navigate("LEGAL_WEB?title=$encodedTitle&url=$encodedUrl")
    }

        // The inner Column applies its own verticalScroll, so the outer scroll flag is turned off
        // here.
        ColumnBackgroundDark(enableOuterScroll = false, navController = navController) {
            // Fixed list of four benefit cards. Its size is also a key of the layout log effect
            // below.
            val memberPrivileges = listOf(
                MemberBenefitItem(
                    icon = R.drawable.icon_noad,
                    title = stringResource(R.string.non_vip_benefit_member),
                    desc = stringResource(R.string.member_benefit_desc_no_ads)
                ),
                MemberBenefitItem(
                    icon = R.drawable.icon_freewallpaper,
                    title = stringResource(R.string.vip_benefit_birthday),
                    desc = stringResource(R.string.member_benefit_desc_wallpaper)
                ),
                MemberBenefitItem(
                    icon = R.drawable.icon_vip,
                    title = stringResource(R.string.vip_benefit_mark),
                    desc = stringResource(R.string.member_benefit_desc_mark)
                ),
                MemberBenefitItem(
                    icon = R.drawable.icon_more,
                    title = stringResource(R.string.vip_benefit_more),
                    desc = stringResource(R.string.member_benefit_desc_more)
                )
            )

        // The Box lets the bottom bar overlay the scrolling Column, aligned to the bottom, instead
        // of taking its own space in the scroll.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = if (!vipUser) bottomSpace else 0.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BackButton(navController)
                    Text(
                        text = stringResource(R.string.member_center_title),
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Spacer(modifier = Modifier.size(48.dp))
                }

                // The header's VIP action only raises showProductOrder. The product popup is
                // composed further down and only appears when a plan is selected and available.
                MemberOpenHeaderSection(
                    nickname = user.value?.nickname,
                    avatarUrl = user.value?.avatar_url,
                    vipExpireAtRaw = user.value?.vip_expire_at,
                    isVip = vipUser,
                    region = userRegion,
                    membershipSavedAmount = user.value?.membership_saved_amount,
                    onVipActionTap = { showProductOrder.value = true }
                )
                Spacer(modifier = Modifier.height(14.dp))
                // The carousel writes the chosen index back into selectedPlanIndex, which drives
                // the bottom bar price and both dialogs.
                if (!vipUser && memberPlans.value.isNotEmpty()) {
                    MemberPlanCarouselSection(
                        title = stringResource(R.string.member_plan_section_title),
                        plans = memberPlans.value,
                        onPlanSelected = { index, _ -> selectedPlanIndex.value = index },
                        onAutoRenewGuideClick = { navController.navigate("AUTO_RENEWAL_GUIDE") }
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                }
                Text(
                    text = stringResource(R.string.member_benefit_title),
                    modifier = Modifier.padding(start = 2.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.titleMedium.fontSize,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(16.dp))

                // BoxWithConstraints supplies maxWidth, which is the column width after the 16 dp
                // side padding.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    val configuration = LocalConfiguration.current
                    val screenWidthDp = configuration.screenWidthDp.dp
                    // Takes the smaller of the parent width and the full screen width. For
                    // example, a 360 dp screen gives maxWidth 328 dp, so availableWidth is 328 dp
                    // and the class is COMPACT. A 411 dp screen gives 379 dp and MEDIUM.
                    val availableWidth = minOf(maxWidth, screenWidthDp)
                    val screenClass = when {
                        availableWidth < 360.dp -> MemberBenefitScreenClass.COMPACT
                        availableWidth >= 600.dp -> MemberBenefitScreenClass.EXPANDED
                        else -> MemberBenefitScreenClass.MEDIUM
                    }
                    // Logs only when one of the keys changes, not on every recomposition.
                    LaunchedEffect(availableWidth, screenClass, memberPrivileges.size) {
                        AppLogUtils.d(
                            MEMBER_BENEFIT_LAYOUT_TAG,
                            "benefit-layout availableWidth=$availableWidth screenClass=$screenClass memberPrivileges.size=${memberPrivileges.size} expandedCrossAxis=2 expandedMainAxis=4 expandedScrollable=false"
                        )
                    }
                    MemberBenefitLayout(
                        memberPrivileges = memberPrivileges,
                        screenClass = screenClass,
                        panelColor = panelColor,
                        subtitleColor = subtitleColor
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                MyCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = if (vipUser) 8.dp else 18.dp),
                    color = panelColor,
                    onTap = {
                        navController.navigate("MEMBER_REDEEM_CODE")
                    }
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.member_redeem_code_title),
                            color = MaterialTheme.colorScheme.onBackground,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        Icon(
                            painter = painterResource(R.drawable.ic_arrow_right),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = subtitleColor
                        )
                    }
                }

                // Only members see the auto-renew cancellation guide. Non-members reach the same
                // route from the carousel's guide link.
                if (vipUser) {
                    Text(
                        text = stringResource(R.string.member_auto_renew_unsubscribe_guide),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { navController.navigate("AUTO_RENEWAL_GUIDE") }
                            .padding(top = 20.dp, bottom = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                        textAlign = TextAlign.Center
                    )
                }
            }
            // Shown only to non-members once plans have loaded. The guard also keeps the coerceIn
            // on the next line from receiving an empty range.
            if (!vipUser && memberPlans.value.isNotEmpty()) {
                val bottomPlanIndex = selectedPlanIndex.value.coerceIn(0, memberPlans.value.lastIndex)
                MemberOpenNonVipBottomBar(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .onSizeChanged { bottomBarHeight.value = it.height },
                    priceText = memberPlans.value[bottomPlanIndex].bottomPriceText,
                    includeAutoRenewalAgreement = memberPlans.value[bottomPlanIndex].isContinuousMonthly,
                    agreementChecked = bottomBarExpanded.value,
                    onAgreementCheckedChange = { bottomBarExpanded.value = it },
                    onOpenMembershipAgreement = onMemberAgreementClick,
                    onOpenAutoRenewalAgreement = onAutoRenewClick,
                    onOpenNow = {
                        if (bottomBarExpanded.value) {
                            showPayOrder.value = true
                        } else {
                            showPrivacy.value = true
                        }
                    }
                )
            }
        }
            // Both confirm and dismiss just hide the prompt. The user still has to tick the
            // agreement and press the button again.
            AppActionDialog(
                visible = showPrivacy.value,
                title = stringResource(R.string.privacy_agreement_title),
                message = stringResource(R.string.please_agree_privacy_first),
                confirmText = stringResource(R.string.confirm),
                onConfirmClick = { showPrivacy.value = false },
                onDismissRequest = { showPrivacy.value = false }
            )
            // getOrNull yields null while the plan list is empty, and both order-dialog blocks
            // below are skipped in that case.
            val selectedPlan = memberPlans.value.getOrNull(selectedPlanIndex.value)
            if (!vipUser && selectedPlan != null) {
                // Payment messages are resolved during composition because startMemberPay runs
                // inside a coroutine, where stringResource cannot be called.
                val waitOrderApi = stringResource(R.string.member_pay_wait_order_api)
                val paySuccess = stringResource(R.string.member_pay_success)
                val payCancelled = stringResource(R.string.member_pay_cancelled)
                val payPending = stringResource(R.string.member_pay_pending)
                val payFailed = stringResource(R.string.member_pay_failed)
                val payStartFailed = stringResource(R.string.member_pay_start_failed)
                val payPayPalRedirecting = stringResource(R.string.member_pay_paypal_redirecting)
                val payPayPalPollTimeout = stringResource(R.string.member_pay_paypal_poll_timeout)
                val payParamMissing = stringResource(R.string.member_pay_param_missing)
                val orderCreateFailed = stringResource(R.string.member_order_create_failed)
                // Non-member path: opened from the header action. Paying closes this popup and
                // opens the pay dialog, which keeps the same selected plan and the shared
                // agreement state.
                MemberProductOrderPopup(
                    visible = showProductOrder.value,
                    amountText = selectedPlan.bottomPriceText,
                    productName = stringResource(
                        R.string.member_pay_dialog_product_name_format,
                        selectedPlan.name
                    ),
                    plans = memberPlans.value,
                    selectedPlanIndex = selectedPlanIndex.value,
                    agreementChecked = bottomBarExpanded.value,
                    onOpenMembershipAgreement = onMemberAgreementClick,
                    onOpenAutoRenewalAgreement = onAutoRenewClick,
                    onPlanSelected = { index, _ -> selectedPlanIndex.value = index },
                    onAgreementCheckedChange = { bottomBarExpanded.value = it },
                    onDismiss = { showProductOrder.value = false },
                    onPay = {
                        showProductOrder.value = false
                        showPayOrder.value = true
                    }
                )
                MemberPayOrderDialog(
                    visible = showPayOrder.value,
                    amountText = selectedPlan.bottomPriceText,
                    productName = selectedPlan.name,
                    region = userRegion,
                    onDismiss = { showPayOrder.value = false },
                    onPay = { method ->
                        showPayOrder.value = false
                        scope.launch {
                            // selectedPlan is the plan captured at the last recomposition before
                            // the tap. The scope is rememberCoroutineScope, so the launched job is
                            // cancelled when the screen leaves composition.
                            startMemberPay(
                                method = method,
                                model = selectedPlan,
                                context = context,
                                createOrderFailedText = orderCreateFailed,
                                waitOrderApiText = waitOrderApi,
                                payParamMissingText = payParamMissing,
                                payStartFailedText = payStartFailed,
                                payPalRedirectingText = payPayPalRedirecting,
                                payPalPollTimeoutText = payPayPalPollTimeout,
                                payLoading = isPaymentLoading,
                                paySuccessText = paySuccess,
                                payCancelledText = payCancelled,
                                payPendingText = payPending,
                                payFailedText = payFailed,
                                scope = scope,
                                orderSyncLoading = isOrderLoading,
                                user = user
                            )
                        }
                    }
                )
            }
            // Member path: the same popup and dialog pair, reachable from the header action.
            // Unlike the non-member block, it stays composed even while the plan list is empty,
            // but nothing inside is shown without a selected plan.
            if (vipUser) {
                val waitOrderApi = stringResource(R.string.member_pay_wait_order_api)
                val paySuccess = stringResource(R.string.member_pay_success)
                val payCancelled = stringResource(R.string.member_pay_cancelled)
                val payPending = stringResource(R.string.member_pay_pending)
                val payFailed = stringResource(R.string.member_pay_failed)
                val payStartFailed = stringResource(R.string.member_pay_start_failed)
                val payPayPalRedirecting = stringResource(R.string.member_pay_paypal_redirecting)
                val payPayPalPollTimeout = stringResource(R.string.member_pay_paypal_poll_timeout)
                val payParamMissing = stringResource(R.string.member_pay_param_missing)
                val orderCreateFailed = stringResource(R.string.member_order_create_failed)
                if (selectedPlan != null) {
                    MemberProductOrderPopup(
                        visible = showProductOrder.value,
                        amountText = selectedPlan.bottomPriceText,
                        productName = stringResource(
                            R.string.member_pay_dialog_product_name_format,
                            selectedPlan.name
                        ),
                        plans = memberPlans.value,
                        selectedPlanIndex = selectedPlanIndex.value,
                        agreementChecked = bottomBarExpanded.value,
                        onOpenMembershipAgreement = onMemberAgreementClick,
                        onOpenAutoRenewalAgreement = onAutoRenewClick,
                        onPlanSelected = { index, _ ->
                            selectedPlanIndex.value = index
                        },
                        onAgreementCheckedChange = { bottomBarExpanded.value = it },
                        onDismiss = { showProductOrder.value = false },
                        onPay = {
                            showProductOrder.value = false
                            showPayOrder.value = true
                        }
                    )
                    MemberPayOrderDialog(
                        visible = showPayOrder.value,
                        amountText = selectedPlan.bottomPriceText,
                        productName = selectedPlan.name,
                        region = userRegion,
                        onDismiss = { showPayOrder.value = false },
                        onPay = { method ->
                            showPayOrder.value = false
                            scope.launch {
                                startMemberPay(
                                    method = method,
                                    model = selectedPlan,
                                    context = context,
                                    createOrderFailedText = orderCreateFailed,
                                    waitOrderApiText = waitOrderApi,
                                    payParamMissingText = payParamMissing,
                                    payStartFailedText = payStartFailed,
                                    payPalRedirectingText = payPayPalRedirecting,
                                    payPalPollTimeoutText = payPayPalPollTimeout,
                                    payLoading = isPaymentLoading,
                                    paySuccessText = paySuccess,
                                    payCancelledText = payCancelled,
                                    payPendingText = payPending,
                                    payFailedText = payFailed,
                                    scope = scope,
                                    orderSyncLoading = isOrderLoading,
                                    user = user
                                )
                            }
                        }
                    )
                }
            }
            // One loading dialog covers both the payment start and the later order sync. It stays
            // up while either flag is true.
            MemberPayLoadingDialog(visible = isPaymentLoading.value || isOrderLoading.value)
    }
}

/**
 * Arranges the benefit cards from the width class decided by the caller. EXPANDED gives two cards
 * per row, and the other classes give one full-width card per row.
 */
@Composable
private fun MemberBenefitLayout(
    memberPrivileges: List<MemberBenefitItem>,
    screenClass: MemberBenefitScreenClass,
    panelColor: Color,
    subtitleColor: Color
) {
        // Spacing is used both between rows and between the two cards in an expanded row.
        val spacing = when (screenClass) {
            MemberBenefitScreenClass.COMPACT -> 6.dp
            MemberBenefitScreenClass.MEDIUM -> 8.dp
            MemberBenefitScreenClass.EXPANDED -> 8.dp
        }
    when (screenClass) {
        MemberBenefitScreenClass.EXPANDED -> {
            Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
                // chunked(2) turns four items into two rows of two. An odd count leaves a final
                // row with one item.
                memberPrivileges.chunked(2).forEach { pair ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(spacing),
                        verticalAlignment = Alignment.Top
                    ) {
                        pair.forEach { item ->
                            MemberPrivilegeItem(
                                modifier = Modifier.weight(1f),
                                icon = item.icon,
                                title = item.title,
                                desc = item.desc,
                                panelColor = panelColor,
                                subtitleColor = subtitleColor,
                                screenClass = screenClass
                            )
                        }
                        // A weighted Spacer fills the empty second slot, so a lone card keeps half
                        // the width instead of stretching across the row.
                        if (pair.size == 1) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
        MemberBenefitScreenClass.MEDIUM, MemberBenefitScreenClass.COMPACT -> {
            Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
                memberPrivileges.forEach { item ->
                    MemberPrivilegeItem(
                        modifier = Modifier.fillMaxWidth(),
                        icon = item.icon,
                        title = item.title,
                        desc = item.desc,
                        panelColor = panelColor,
                        subtitleColor = subtitleColor,
                        screenClass = screenClass
                    )
                }
            }
        }
    }
}

/**
 * Draws one benefit card. Icon size, padding and text styles grow with the screen class, from
 * COMPACT to EXPANDED.
 */
@Composable
private fun MemberPrivilegeItem(
    modifier: Modifier = Modifier,
    icon: Int,
    title: String,
    desc: String,
    panelColor: Color,
    subtitleColor: Color,
    screenClass: MemberBenefitScreenClass
) {
    val iconSize = when (screenClass) {
        MemberBenefitScreenClass.COMPACT -> 28.dp
        MemberBenefitScreenClass.MEDIUM -> 32.dp
        MemberBenefitScreenClass.EXPANDED -> 34.dp
    }
    val horizontalPadding = when (screenClass) {
        MemberBenefitScreenClass.COMPACT -> 12.dp
        MemberBenefitScreenClass.MEDIUM -> 14.dp
        MemberBenefitScreenClass.EXPANDED -> 16.dp
    }
    val verticalPadding = when (screenClass) {
        MemberBenefitScreenClass.COMPACT -> 10.dp
        MemberBenefitScreenClass.MEDIUM -> 12.dp
        MemberBenefitScreenClass.EXPANDED -> 14.dp
    }
    val titleStyle = when (screenClass) {
        MemberBenefitScreenClass.COMPACT -> MaterialTheme.typography.titleSmall
        MemberBenefitScreenClass.MEDIUM -> MaterialTheme.typography.titleMedium
        MemberBenefitScreenClass.EXPANDED -> MaterialTheme.typography.titleMedium
    }
    val bodyStyle = when (screenClass) {
        MemberBenefitScreenClass.COMPACT -> MaterialTheme.typography.bodySmall
        MemberBenefitScreenClass.MEDIUM -> MaterialTheme.typography.bodySmall
        MemberBenefitScreenClass.EXPANDED -> MaterialTheme.typography.bodyMedium
    }

    MyCard(
        modifier = modifier,
        color = panelColor,
        onTap = { }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) lets the text take the width left after the icon and the 12 dp gap. The
            // title is cut at one line and the description at two lines, so narrow cards do not
            // grow tall.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 2.dp),
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = titleStyle
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = desc,
                    color = subtitleColor,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = bodyStyle
                )
            }
        }
    }
}

/**
 * Converts the response data into UI models. A missing or non-list "plans" entry gives an empty
 * list, entries without an id are skipped, and continuous monthly plans are dropped. Every model
 * returned therefore has isContinuousMonthly false.
 */
private fun parseMembershipPlans(
    data: Any?,
    recommendText: String,
    userRegion: Int,
    defaultPlanNames: MemberPlanDefaultNames
): List<MemberPlanUiModel> {
    val root = anyToMap(data)
    // A non-list value under "plans" is treated as having no plans.
    val plans = root["plans"] as? List<*> ?: return emptyList()
    return plans.mapNotNull { item ->
        val map = anyToMap(item)
        val id = map.int_("id") ?: return@mapNotNull null
        val planType = map.string("plan_type").orEmpty()
        val rawName = map.string("name").orEmpty()
        // A blank or missing name falls back to the localized default for the plan type. For
        // example, plan_type "Week" with an empty name becomes defaultNames.week.
        val name = if (rawName.isNotBlank()) rawName else defaultMemberPlanDisplayName(planType, defaultNames = defaultPlanNames)
        // Region 2 reads the USD fields first and falls back to the generic price fields, then to
        // 0. For example, an entry with only price=990 gives livePrice 990, shown as $9.90.
        val livePrice = if (userRegion == 2) {
            map.long_("price_usd") ?: map.long_("current_price_usd") ?: map.long_("price") ?: map.long_("current_price") ?: 0L
        } else {
            map.long_("price") ?: map.long_("current_price") ?: 0L
        }
        // Without an explicit original price, the original equals the live price. In the example
        // above, originalPrice is also 990, so both texts read $9.90.
        val originalPrice = if (userRegion == 2) {
            map.long_("original_price_usd") ?: map.long_("price_usd") ?: livePrice
        } else {
            map.long_("original_price") ?: map.long_("price") ?: livePrice
        }
        val isRecommended = map.boolean_("is_recommended")
        // Checked after the name fallback, so a blank-named month_recurring plan is caught both by
        // its type and by its default name.
        val continuousMonthly = isContinuousMonthlyPlan(planType, name, defaultNames = defaultPlanNames)
        if (continuousMonthly) {
            return@mapNotNull null
        }
        MemberPlanUiModel(
            productId = id,
            name = name,
            priceText = formatPriceFen(livePrice, userRegion),
            originPriceText = formatPriceFen(originalPrice, userRegion),
            bottomPriceText = formatBottomPriceFen(livePrice, userRegion),
            badgeText = if (isRecommended) recommendText else null,
            isRecommended = isRecommended,
            isContinuousMonthly = continuousMonthly
        )
    }
}

/**
 * Makes type matching tolerant of spacing, case and hyphens. For example, " Month-Recurring "
 * becomes "month_recurring".
 */
private fun normalizePlanTypeKey(planType: String): String {
    return planType.trim().lowercase().replace("-", "_")
}

/**
 * Maps normalized plan types to localized names. month_recurring and continuous_month share one
 * name, and any other type falls back to defaultNames.member.
 */
private fun defaultMemberPlanDisplayName(planType: String, defaultNames: MemberPlanDefaultNames): String {
    return when (normalizePlanTypeKey(planType)) {
        "month_recurring" -> defaultNames.monthRecurring
        "month_once" -> defaultNames.monthOnce
        "day" -> defaultNames.day
        "week" -> defaultNames.week
        "year" -> defaultNames.year
        "month" -> defaultNames.month
        "quarter" -> defaultNames.quarter
        "continuous_month" -> defaultNames.monthRecurring
        else -> defaultNames.member
    }
}

/**
 * Detects a continuous monthly plan by type first, then by name. Any normalized type that contains
 * both "continuous" and "month", such as "continuous_monthly", counts. When the type gives no
 * match, a display name equal to the localized recurring name, ignoring case, still counts.
 */
private fun isContinuousMonthlyPlan(planType: String, displayName: String, defaultNames: MemberPlanDefaultNames): Boolean {
    val normalized = normalizePlanTypeKey(planType)
    if (normalized == "month_recurring" || normalized == "continuous_month") {
        return true
    }
    if (normalized.contains("continuous") && normalized.contains("month")) {
        return true
    }
    val typedName = displayName.trim()
    // A blank name cannot match the recurring default name, so the function returns early with
    // false.
    if (typedName.isBlank()) {
        return false
    }
    val recurringName = defaultNames.monthRecurring
    return typedName.equals(recurringName, ignoreCase = true)
}

/**
 * Treats value as fen, 1/100 of the unit. For example, 2000 becomes 20.0 and is shown as "¥20"
 * with no decimals, while 1990 becomes 19.9 and is shown as "¥19.90". Region 2 uses the $ prefix
 * instead.
 */
private fun formatPriceFen(value: Long, userRegion: Int): String {
    val prefix = if (userRegion == 2) "$" else "¥"
    val unit = value / 100.0
    val priceText = if (unit % 1.0 == 0.0) {
        unit.toLong().toString()
    } else {
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        String.format(Locale.US, "%.2f", unit)
    }
    return "$prefix$priceText"
}

/**
 * Produces the price shown in the bottom bar and the order dialogs. It uses the same fen-to-unit
 * rule and prefixes as formatPriceFen, so 1990 in region 2 gives "$19.90".
 */
private fun formatBottomPriceFen(value: Long, userRegion: Int): String {
    val prefix = if (userRegion == 2) "$" else "¥"
    val unit = value / 100.0
    val priceText = if (unit % 1.0 == 0.0) {
        unit.toLong().toString()
    } else {
        String.format(Locale.US, "%.2f", unit)
    }
    return "$prefix$priceText"
}
