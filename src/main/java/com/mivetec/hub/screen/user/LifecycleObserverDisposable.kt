/*
 * As the result of a DisposableEffect, it removes the observer from the owner's lifecycle when the
 * effect leaves composition, so no more events reach it.
 */
package com.mivetec.hub.screen.user

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 生命周期观察者移除句柄。
 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {

    /**
     * 移除生命周期观察者。
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
