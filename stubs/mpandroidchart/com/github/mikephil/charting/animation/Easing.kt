// Stand-in for MPAndroidChart's Easing (com.github.PhilJay:MPAndroidChart is not served): only the
// easing the app uses.
package com.github.mikephil.charting.animation

object Easing {
    fun interface EasingFunction {
        fun getInterpolation(input: Float): Float
    }

    @JvmField
    val EaseInOutQuad = EasingFunction { t ->
        val x = t * 2f
        if (x < 1f) 0.5f * x * x else -0.5f * ((x - 1f) * (x - 3f) - 1f)
    }
}
