package com.mivetec.hub.screen

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mivetec.stub.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The product preview: the case layout and the current dial's picture, from the cloud. */
@RunWith(RobolectricTestRunner::class)
class ProductPreviewTest {
    @After
    fun stop() = StubServer.stop()

    @Test
    fun previewTakesTheLayoutAndTheCurrentDialPicture() = runBlocking {
        StubServer.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val result = loadPreviewModel(context, "124BFACE|101|0", "124BFACE", "101", PreviewModel(), "test")
        assertTrue(result.layoutReady)
        val picture = result.model.foregroundImage.toString()
        assertTrue(picture, picture.startsWith("http://127.0.0.1"))
        // A second load of the same key comes from the cache, without the cloud.
        StubServer.stop()
        assertEquals(result.model, loadPreviewModel(context, "124BFACE|101|0", "124BFACE", "101", PreviewModel(), "test").model)
    }
}
