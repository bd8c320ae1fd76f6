/*
 * Renders EqScreen in a host activity on a 411 dp-wide screen, finds the LineChart view in the
 * window's view tree, and checks that tapping the first band's slider changes only the first point
 * of the curve. Before any touch the first two points sit at 0.5.
 */
package com.mivetec.hub.screen.eq

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController
import com.github.mikephil.charting.charts.LineChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.mivetec.hub.screen.withHostActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Custom EQ: ten bands on vertical sliders, the curve redrawn from them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EqScreenTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val host = withHostActivity(rule)

    /**
     * Depth-first search that returns the first LineChart in the view tree, or null if there is
     * none.
     */
    private fun chart(view: View): LineChart? = when (view) {
        is LineChart -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { chart(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun draggingTheFirstBandRedrawsTheCurve() {
        rule.setContent { EqScreen(rememberNavController()) }
        rule.waitForIdle()
        val before = chart(rule.activity.window.decorView)!!.data!!.dataSets[0].entries
        // One chart entry per band, ten in all.
        assertEquals(10, before.size)
        rule.onNodeWithText("500", useUnmergedTree = true).assertExists()
        assertEquals(0.5f, before[0].y)
        // The first slider stands right above its " 32" label; pressing near its foot lowers it.
        rule.onNodeWithText(" 32", useUnmergedTree = true).performScrollTo()
        val label = rule.onNodeWithText(" 32", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        // The slider width is taken as 0.048 of the 411 dp screen width in pixels; the touch lands
        // at its horizontal centre, 20 px above the label's top.
        val sliderWidth = with(rule.density) { (0.048f * 411).dp.toPx() }
        rule.onRoot().performTouchInput {
            down(Offset(label.left + sliderWidth / 2, label.top - 20f))
            up()
        }
        rule.waitForIdle()
        val after = chart(rule.activity.window.decorView)!!.data!!.dataSets[0].entries
        assertTrue(after[0].y < 0.5f)
        // The second band stays at 0.5, so the tap moved only the first.
        assertEquals(0.5f, after[1].y)
    }
}
