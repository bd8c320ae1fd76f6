package com.mivetec.hub.network

import com.mivetec.stub.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Product picture and recommended dials as the device screens read them (needs MyApp). */
@RunWith(RobolectricTestRunner::class)
class CloudServiceCompatTest {
    @Test
    fun productInfoAndPagedRecommendedDials() = runBlocking {
        StubServer.start()
        val product = CloudServiceCompat.getProductInfo("124BFACE").getOrThrow()
        assertEquals(200L, product.result)
        assertEquals("QY Watch Buds", product.data!!.pdName)
        assertTrue(product.data!!.pdLogo.startsWith("http://127.0.0.1"))
        assertEquals(4004L, CloudServiceCompat.getProductInfo("00000000").getOrThrow().result)

        val first = CloudServiceCompat.requestDialList("124BFACE", 1, 2).getOrThrow().data!!
        assertEquals(3, first.count)
        assertEquals(listOf("101", "102"), first.dataList.map { it.dialId })
        assertTrue(first.dataList[0].logo.endsWith("/files/dial/101.png"))
        val second = CloudServiceCompat.requestDialList("124BFACE", 2, 2).getOrThrow().data!!
        assertEquals(listOf("201"), second.dataList.map { it.dialId })
    }
}
