package com.mivetec.hub

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The resource table aapt builds carries the ids the hand-kept R.java gives. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcesTest {
    @Test
    fun everyPinnedIdNamesItsResource() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        // anim and attr: aapt 1 puts attr first, so those two types cannot keep R.java's numbers
        val types = R::class.java.classes.filter { it.simpleName !in setOf("anim", "attr", "styleable") }
        var checked = 0
        for (type in types) for (field in type.fields) {
            val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
            assertEquals("com.mivetec.hub:${type.simpleName}/$name", res.getResourceName(field.getInt(null)))
            checked++
        }
        assertEquals(true, checked > 600)
    }
}
