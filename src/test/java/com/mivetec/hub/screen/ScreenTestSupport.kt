package com.mivetec.hub.screen

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.ixreno.core.SDKInitializer
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's manifest does not list the test host activity: declare it before the compose rule
 * starts it. The SDK is started as in the app, by its initializer provider.
 */
/** [setUp] runs after the SDK starts and before the compose rule. */
fun withHostActivity(composeRule: TestRule, setUp: TestRule? = null): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        Robolectric.setupContentProvider(SDKInitializer::class.java)
    }
}).let { if (setUp != null) it.around(setUp) else it }.around(composeRule)
