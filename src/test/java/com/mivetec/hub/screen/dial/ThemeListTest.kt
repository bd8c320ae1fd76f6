/*
 * Calls the theme list's paging functions directly with one set of state holders kept as fields,
 * so every call reads and writes the same items, offers, page and flags. The category id 2 used
 * throughout returns only dial 201 from the test cloud, which lets one item cover the first page,
 * load more, a duplicate append and a refresh.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.mivetec.hub.model.cloud.DialData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Theme list of one category (THEME_LIST): first page, pull to refresh and load more. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ThemeListTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val isLoading = mutableStateOf(false)
    private val currentPage = mutableIntStateOf(1)
    private val hasMore = mutableStateOf(true)
    private val isLoadingMore = mutableStateOf(false)
    private val deviceType = mutableStateOf(DialCloudTestSupport.PROJECT)
    private val items = mutableStateOf<List<DialData>>(emptyList())
    private val offers = mutableStateOf<Map<String, DialMarketOffer>>(emptyMap())
    private val isRefreshing = mutableStateOf(false)

    @Before
    fun setUp() = DialCloudTestSupport.start(ctx)

    /**
     * Wraps loadPage with the fixed tag "test", category 2 and a fresh Gson, varying only the page
     * number and whether results are appended.
     */
    private suspend fun load(page: Int, append: Boolean) = loadPage(
        "test", 2, ctx, isLoading, currentPage, hasMore, isLoadingMore, deviceType, Gson(),
        items, offers, isRefreshing, page, append
    )

    @Test
    fun firstPageRefreshAndLoadMore() = runBlocking {
        load(1, append = false)
        assertEquals(listOf("201"), items.value.map { it.dialId })
        // Offers are keyed by dial id, and 201 must be marked PAID.
        assertEquals(DialMarketOfferKind.PAID, offers.value.getValue("201").kind)
        // 1 item < a page of 20: no more pages, so load more asks nothing.
        assertFalse(hasMore.value)
        themeListLoadMore("test", isRefreshing, isLoadingMore, hasMore, currentPage, items, 2, ctx, isLoading,
            deviceType, Gson(), offers)
        // Still one item, because hasMore was already false.
        assertEquals(1, items.value.size)
        // An appended page that only repeats shown dials adds nothing.
        hasMore.value = true
        // hasMore is forced back on first so this append of page 1 actually runs.
        load(1, append = true)
        assertEquals(1, items.value.size)
        // After an append that added nothing, both hasMore and isLoadingMore must end false.
        assertFalse(hasMore.value || isLoadingMore.value)
        // Pull to refresh reloads page 1 and ends the refreshing state.
        items.value = emptyList()
        onRefresh("test", 2, ctx, isLoading, currentPage, hasMore, isLoadingMore, deviceType, Gson(), items, offers,
            isRefreshing)
        assertEquals(listOf("201"), items.value.map { it.dialId })
        // Refresh leaves the page counter at 1.
        assertEquals(1, currentPage.intValue)
        assertFalse(isRefreshing.value || isLoading.value)
    }
}
