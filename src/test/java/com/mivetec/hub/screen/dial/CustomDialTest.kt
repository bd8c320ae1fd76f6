/*
 * Covers two custom-dial actions under Robolectric with plain state holders: choosing and deleting
 * images in the history, and the install action refusing to start when no dial capacity is known.
 * The history test also reads the saved list back from shared preferences to confirm the deletion
 * was persisted.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Custom dial (CUSTOM_DIAL): the image history and the send step's device check. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CustomDialTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun historySelectAndDelete() {
        // The list is ordered newest first, so once "b" is deleted the newest image left is "c".
        val images = mutableStateListOf("c", "b", "a")
        val selected = mutableStateOf<String?>("c")
        SelectHistoryImageAction(selected)("b")
        assertEquals("b", selected.value)
        // Deleting the selected image moves the selection to the newest one left, and the list is saved.
        DeleteHistoryImageAction(images, selected, ctx)("b")
        assertEquals(listOf("c", "a"), images.toList())
        assertEquals("c", selected.value)
        val saved = ctx.getSharedPreferences("custom_dial_history", Context.MODE_PRIVATE).getString("images", null)
        // The stored form is the remaining names joined by a newline, in list order.
        assertEquals("c\na", saved)
    }

    @Test
    fun nothingIsSentBeforeTheDeviceReportsItsDialCapacity() = runBlocking {
        val file = File(ctx.cacheDir, "crop.jpg")
        // A real 296 by 240 JPEG in the cache dir gives the action a file it can read.
        file.outputStream().use { Bitmap.createBitmap(296, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val installing = mutableStateOf(false)
        val progress = mutableStateOf<Float?>(null)
        val job = mutableStateOf<Job?>(null)
        // No device is bound in this test, so the action must stop with a toast, leave installing
        // false and keep no job.
        CustomDialInstallAction(ctx, this, mutableStateOf(file.path), installing, CustomDialScreenSize(240, 296), progress, job)()
        // The expected value is the exact toast text the action shows.
        assertEquals("未获取到设备表盘容量，请连接设备后重试", ShadowToast.getTextOfLatestToast())
        assertFalse(installing.value)
        assertNull(job.value)
    }
}
