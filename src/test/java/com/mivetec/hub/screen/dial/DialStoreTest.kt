package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.paging.PagingSource
import androidx.test.core.app.ApplicationProvider
import com.mivetec.hub.R
import com.mivetec.hub.model.cloud.DialData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dial store (DIAL): the paged grid from the cloud, the pending sheet, and the failure path. */
@RunWith(RobolectricTestRunner::class)
class DialStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = DialCloudTestSupport.start(ctx)

    @Test
    fun pagesTheRecommendedDials() = runBlocking {
        val page = DialPagingSourceFactory(DialCloudTestSupport.PROJECT).invoke()
            .load(PagingSource.LoadParams.Refresh(null, 20, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf("101", "102", "201"), page.data.map { it.dialId })
        // The paid 201 is not bought: its file is not handed out.
        assertEquals(listOf(true, true, false), page.data.map { it.downloadUrl.endsWith(".bin") })
        // 3 of 3 loaded: no next page
        assertNull(page.nextKey)
    }

    @Test
    fun pickConfirmAndFailWhenNoDeviceIsConnected(): Unit = runBlocking {
        val vm = DialStoreViewModel()
        val dial = DialData(dialId = "101", name = "Ocean", downloadUrl = "http://127.0.0.1:1/ocean.bin")
        vm.setPending(dial)
        assertEquals(SetDialState.Pending(dial), vm.setDialState.value)
        val failed = async(Dispatchers.IO) {
            withTimeout(5000) { vm.setDialState.first { it is SetDialState.Failed } as SetDialState.Failed }
        }
        vm.downloadAndSetDial(ctx, dial)
        // No device is bound, so nothing is downloaded or sent and the result dialog shows the failure.
        assertEquals(ctx.getString(R.string.dial_download_failed), failed.await().msg)
        withTimeout(5000) { vm.setDialState.first { it == SetDialState.Idle } }
    }
}
