/*
 * Loads the theme market and the my-themes view through DialStoreViewModel against the local test
 * cloud. The first test reads sections, offers and download counts while signed out; the second
 * signs in, reports a download and sets a favourite, then checks which tab lists each dial.
 * tearDown clears the stored user so the sign-in does not carry into other tests.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mivetec.hub.model.UserStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Theme market (THEME_MARKET) sections and my themes (THEME_MAIN) from the stand-in cloud. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ThemeMarketTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = DialCloudTestSupport.start(ctx)

    @After
    fun tearDown() = UserStore.clear(ctx)

    @Test
    fun bannersCategoriesOffersAndCounts() = runBlocking {
        val vm = DialStoreViewModel()
        val rows = vm.loadThemeMarket(ctx, DialCloudTestSupport.PROJECT)
        // The banner dials (section 0), then the two categories.
        assertEquals(listOf(0, 1, 2), rows.map { it.categoryId })
        assertEquals(listOf("101", "102", "103"), rows[1].items.map { it.dialId })
        // Dial 101 starts with 12 downloads; the second test expects 13 after one reported
        // download.
        assertEquals(12, rows[1].downloadCounts["101"])
        val premium = rows[2].itemOffers.getValue("201")
        assertEquals(DialMarketOfferKind.PAID, premium.kind)
        // Prices are compared exactly, with a delta of 0.
        assertEquals(6.0, premium.cnyPrice!!, 0.0)
        assertEquals(0.99, premium.usdPrice!!, 0.0)
        assertEquals(DialMarketOfferKind.FREE, rows[1].itemOffers.getValue("101").kind)
        assertEquals(listOf("201", "101"), vm.themeBanners.value.map { it.watchFaceId })
    }

    @Test
    fun myThemesTabsFollowDownloadsAndFavourites() = runBlocking {
        DialCloudTestSupport.signIn(ctx)
        val vm = DialStoreViewModel()
        assertTrue(vm.loadThemeMarketMain(ctx, DialCloudTestSupport.PROJECT).items.isEmpty())
        // An install is reported as a download; a favourite is set from the detail page.
        reportMarkDownload("101.0", "AA:BB:CC:DD:EE:FF", ctx, DialCloudTestSupport.PROJECT)
        com.mivetec.hub.network.Service.favoriteTheme(ctx, "102", DialCloudTestSupport.PROJECT)
        val mine = vm.loadThemeMarketMain(ctx, DialCloudTestSupport.PROJECT)
        assertEquals(setOf("101", "102"), mine.items.map { it.dialId }.toSet())
        // 101 is only in history and 102 only in favourites, and no purchase is listed.
        assertTrue("101" in mine.historyDialIds && "102" !in mine.historyDialIds)
        assertTrue("102" in mine.favoriteDialIds && mine.purchasedDialIds.isEmpty())
        assertEquals(13, mine.downloadCounts["101"])
    }
}
