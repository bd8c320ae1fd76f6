/*
 * Drives theme detail actions against the local test cloud with a signed-in user: favourite
 * toggling, the price button for a free and a paid theme, and a WeChat payment attempt. After each
 * action the detail map is fetched again, so local state and server state are asserted together.
 * setUp starts the cloud then signs in, and tearDown clears the stored user. The "n/a" argument
 * and the fixed message strings are passed as they stand; only the state holders and the cloud are
 * checked.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.network.Service
import com.mivetec.hub.screen.user.PayMethod
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Theme detail (THEME_INFO): favourite, install of a free theme, and a paid theme that stays locked. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ThemeInfoTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val project = DialCloudTestSupport.PROJECT

    @Before
    fun setUp() {
        DialCloudTestSupport.start(ctx)
        DialCloudTestSupport.signIn(ctx)
    }

    @After
    fun tearDown() = UserStore.clear(ctx)

    /**
     * Blocking fetch of one theme's detail map for this test's project, used before and after each
     * action.
     */
    private fun detail(id: String) = runBlocking { Service.getThemeDetail(ctx, id, project).data as Map<*, *> }

    @Test
    fun favouriteOnAndOff() = runBlocking {
        val busy = mutableStateOf(false)
        // Starts from the favourite flag parsed from the cloud; the first toggle must turn it on
        // both locally and on the cloud, the second must clear both and leave busy false.
        val liked = mutableStateOf(parseCollectFromDetailMap(detail("101")))
        applyFavoriteToggle(ctx, "n/a", busy, liked, "101", project)
        assertTrue(liked.value && parseCollectFromDetailMap(detail("101")))
        applyFavoriteToggle(ctx, "n/a", busy, liked, "101", project)
        assertFalse(liked.value || parseCollectFromDetailMap(detail("101")) || busy.value)
    }

    @Test
    fun freeThemeGoesToTheInstallSheet() {
        val vm = DialStoreViewModel()
        val dial = DialData(dialId = "101", name = "Ocean", downloadUrl = detail("101")["download_url"] as String)
        val payDialog = mutableStateOf(false)
        val dialState = mutableStateOf<DialData?>(dial)
        // With the free offer parsed from dial 101's detail, the click must queue the dial as
        // Pending in the view model without opening the pay dialog.
        onPriceClick(false, mutableStateOf(""), ctx, "n/a", vm, 1, dialState, dialState,
            mutableStateOf(parseOfferFromDetailMap(detail("101"))), mutableStateOf(false), payDialog)
        assertEquals(SetDialState.Pending(dial), vm.setDialState.value)
        assertFalse(payDialog.value)
    }

    @Test
    fun paidThemeStaysLockedAfterAPaymentAttempt() = runBlocking {
        val vm = DialStoreViewModel()
        val map = detail("201")
        val dial = DialData(dialId = "201", name = "Aurora Gold", downloadUrl = map["download_url"] as String)
        val offer = mutableStateOf(parseOfferFromDetailMap(map))
        val alreadyPaid = mutableStateOf(parseWatchfaceAlreadyPaidFromDetailMap(map))
        val payDialog = mutableStateOf(false)
        val dialState = mutableStateOf<DialData?>(dial)
        // For the paid dial 201 the same click opens the pay dialog instead and leaves the install
        // state Idle.
        onPriceClick(false, mutableStateOf(""), ctx, "n/a", vm, 1, dialState, dialState, offer, alreadyPaid, payDialog)
        assertTrue(payDialog.value)
        assertEquals(SetDialState.Idle, vm.setDialState.value)
        // The order is created on the cloud; WeChat Pay is a stand-in that never reports a payment.
        ThemeInfoPayAction(
            ctx, PayMethod.WECHAT, "missing", "create failed", "wait", "start failed", "paypal", "timeout",
            "paid", "cancelled", "pending", "failed", mutableStateOf(false), mutableStateOf(false),
            mutableStateOf((map["product_id"] as Number).toInt()), dialState, dialState, mutableStateOf(""), vm,
            alreadyPaid, this
        ).execute()
        // After execute returns with no payment reported, the dial is still unpaid locally and on
        // the cloud, and nothing is queued to install.
        assertFalse(alreadyPaid.value)
        assertFalse(parseWatchfaceAlreadyPaidFromDetailMap(detail("201")))
        assertEquals(SetDialState.Idle, vm.setDialState.value)
        // Nor is its file handed out at the address a buyer gets, asked for without a buyer's key.
        val base = System.getProperty(com.mivetec.hub.network.ApiClient.BASE_URL_PROPERTY)
        // The download must fail; the progress callback is ignored.
        assertTrue(downloadDialBinary("$base/files/dial/201.bin") {}.isFailure)
    }
}
