/*
 * Checks that product info for a known code comes back with its name and a logo served by the
 * local stub server, and that an unknown code gives result 4004 instead of failing.
 */
package com.mivetec.hub.network

import com.mivetec.stub.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The product picture as the device screens read it (needs MyApp); the recommended dials: DialStoreTest. */
@RunWith(RobolectricTestRunner::class)
class CloudServiceCompatTest {
    @Test
    fun productInfoOfAKnownAndAnUnknownProduct() = runBlocking {
        StubServer.start()
        // getOrThrow fails the test on a transport error, so the 4004 below is a code in the reply
        // body, not an exception.
        val product = CloudServiceCompat.getProductInfo("124BFACE").getOrThrow()
        assertEquals(200L, product.result)
        assertEquals("QY Watch Buds", product.data!!.pdName)
        assertTrue(product.data!!.pdLogo.startsWith("http://127.0.0.1"))
        assertEquals(4004L, CloudServiceCompat.getProductInfo("00000000").getOrThrow().result)
    }
}
