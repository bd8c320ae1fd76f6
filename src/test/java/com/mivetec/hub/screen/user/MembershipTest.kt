/*
 * Checks the membership screens and the payment, order and redeem code paths against the stub
 * cloud. Payment and order paging are exercised by calling startMemberPay, OrderRefreshAction and
 * OrderLoadMoreAction directly with plain mutableStateOf holders. The plan list, redeem code,
 * orders and renewal guide are shown through rule.host. Outcomes are read back from toasts, from
 * Service.getOrderList and from UserStore, so tests check both what the user is told and what the
 * server or local store holds.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.navigation.compose.composable
import com.mivetec.hub.R
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.stub.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Plans and a payment attempt, redeem code, my orders, auto-renewal guide. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MembershipTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain = userScreensRule(rule)

    private val ctx: Context get() = rule.activity

    /**
     * Creates n membership orders on the stub and returns their order numbers in creation order. A
     * non-200 answer or an order number that cannot be parsed fails the test at once.
     */
    private fun createOrders(n: Int): List<String> = runBlocking {
        List(n) {
            val body = Service.createOrder(ctx, json("product_type" to "membership", "product_id" to 1, "payment_method" to "alipay"))
            assertEquals(200, body.code)
            parseOrderNoFromCreateOrderData(body.data)!!
        }
    }

    @Test
    fun plansAreListedAndAWeChatPaymentAttemptLeavesTheUserNonVip() {
        signIn(ctx)
        rule.host("MEMBER_OPEN") { n -> composable("MEMBER_OPEN") { MemberOpenScreen(n) } }
        // ¥15 is the plan price the test expects the stub to serve, so its appearance means the
        // plan list has loaded.
        rule.waitForText("¥15")

        // These holders take the place of the screen's state, so startMemberPay can run without
        // the composable. user starts from the stored user.
        val user = mutableStateOf<User?>(UserStore.getUser(ctx))
        val payLoading = mutableStateOf(false)
        val syncLoading = mutableStateOf(false)
        runBlocking {
            // The arguments after the context are message texts. Only the start-failed and failed
            // texts are real strings, so the toast check below shows which path ran.
            startMemberPay(
                MemberPlanUiModel(productId = 1, name = "month", priceText = "¥15", originPriceText = "¥18"), PayMethod.WECHAT, ctx,
                "create failed", "wait", "missing", rule.str(R.string.member_pay_start_failed), "redirect", "timeout",
                payLoading, "paid", "cancelled", "pending", rule.str(R.string.member_pay_failed), this, syncLoading, user
            )
        }
        // WeChat is not installed under Robolectric: the SDK path ends unpaid with the code's message.
        assertEquals(rule.str(R.string.member_pay_start_failed), ShadowToast.getTextOfLatestToast())
        // Exactly one order exists, created by the attempt, and its status stays pending.
        val order = runBlocking { Service.getOrderList(ctx, 1, 20) }
        assertEquals("pending", (anyToMap(order.data)["items"] as List<*>).map { anyToMap(it) }.single()["status"])
        // Both the server profile and the user state passed in must stay non-VIP.
        assertFalse(runBlocking { UserStore.getUserInfo(ctx) }.isVipUser())
        assertFalse(user.value.isVipUser())
    }

    @Test
    @Config(application = com.mivetec.hub.MyApp::class) // the Alipay result's texts come from MyApp
    fun anAlipayAttemptEndsCancelledAndTheOrderStaysUnpaid() {
        signIn(ctx)
        val cancelled = rule.str(R.string.member_pay_cancelled)
        runBlocking {
            startMemberPay(
                MemberPlanUiModel(productId = 1, name = "month", priceText = "¥15", originPriceText = "¥18"), PayMethod.ALIPAY, ctx,
                "create failed", "wait", "missing", "start failed", "redirect", "timeout", mutableStateOf(false),
                "paid", cancelled, "pending", "failed", this, mutableStateOf(false), mutableStateOf(null)
            )
        }
        // The Alipay stand-in answers 6001 (left without paying): the code's own text, the order unpaid.
        val until = System.currentTimeMillis() + 10_000
        // The Alipay result arrives asynchronously. The loop idles the main looper every 20 ms
        // until a toast appears or 10 seconds pass.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < until) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        assertEquals(cancelled, ShadowToast.getTextOfLatestToast())
        val order = runBlocking { Service.getOrderList(ctx, 1, 20) }
        assertEquals("pending", (anyToMap(order.data)["items"] as List<*>).map { anyToMap(it) }.single()["status"])
    }

    @Test
    fun redeemCodeGivesVipOnlyForAValidCode() {
        signIn(ctx)
        val nav = rule.host("MEMBER_REDEEM_CODE") { n -> composable("MEMBER_REDEEM_CODE") { MemberRedeemCodeScreen(n) } }
        rule.typeInto(0, "WRONG1")
        rule.onNodeWithText(rule.str(R.string.confirm)).performClick()
        // The refusal shows only as a toast carrying the server's text.
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "invalid redeem code" }
        assertFalse(UserStore.getUser(ctx).isVipUser())

        // Index 0 is the only text field, and replacement clears WRONG1 before entering the valid
        // code.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("VIP30DEMO")
        rule.onNodeWithText(rule.str(R.string.confirm)).performClick()
        // A valid code leaves the screen for HOME, and the stored user becomes VIP.
        rule.waitForRoute(nav, "HOME")
        assertTrue(UserStore.getUser(ctx).isVipUser())
    }

    @Test
    fun myOrdersPagesRefreshesAndShowsStatus() {
        signIn(ctx)
        // 23 orders fill two pages of 20: a full first page and 3 orders on the second.
        val orderNos = createOrders(23)
        // One paid order sits among the pending ones.
        StubServer.markOrderPaid(orderNos.first())
        val orders = mutableStateOf<List<OrderItem>>(emptyList())
        val page = mutableStateOf(0)
        val hasMore = mutableStateOf(true)
        val loading = mutableStateOf(false)
        val loadingMore = mutableStateOf(false)
        val refreshing = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val list = LazyListState()
        // Refresh and load-more share the same state holders. Refresh loads 20 with hasMore true.
        // Load-more adds the 3 from page 2, reaching 23, and sets hasMore false. A further
        // load-more leaves page at 2, and a new refresh brings the list back to the first 20.
        val refresh = OrderRefreshAction(ctx, list, orders, page, hasMore, loading, loadingMore, refreshing, error)
        val more = OrderLoadMoreAction(ctx, list, orders, page, hasMore, loading, loadingMore, refreshing, error)
        runBlocking { refresh.run() }
        assertEquals(20, orders.value.size)
        assertTrue(hasMore.value)
        runBlocking { more.run() }
        assertEquals(23, orders.value.size)
        assertFalse(hasMore.value)
        runBlocking { more.run() } // nothing past the last page
        assertEquals(2, page.value)
        runBlocking { refresh.run() }
        assertEquals(20, orders.value.size)

        // The screen loads from the stub on its own and must show at least one pending status
        // label.
        rule.host("MY_ORDERS") { n -> composable("MY_ORDERS") { MyOrdersScreen(n) } }
        rule.waitForText(rule.str(R.string.order_status_pending))
    }

    @Test
    fun autoRenewalGuideShowsItsText() {
        rule.host("AUTO_RENEWAL_GUIDE") { n -> composable("AUTO_RENEWAL_GUIDE") { AutoRenewalGuideScreen(n) } }
        rule.waitForText(rule.str(R.string.auto_renew_guide_title))
        // Also waiting for the third paragraph checks that the body text below the title is
        // present.
        rule.waitForText(rule.str(R.string.auto_renew_guide_paragraph_3))
    }
}
