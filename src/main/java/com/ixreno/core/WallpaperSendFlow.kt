/*
 * Builds a cold Float flow that, on each collection, packages the raw par data and then streams
 * every value from the package transfer.
 */
package com.ixreno.core

import com.mivetec.core.model.WallpaperScreenSize

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class WallpaperSendFlow(
    private val rawParData: ByteArray,
    private val screenSize: WallpaperScreenSize,
    private val verCode: Short,
    private val flashOffset: Int,
    private val maxSize: Long?
) {
    fun flow(): Flow<Float> = flow {
        // getOrThrow rethrows a packaging failure, which fails the flow before any transfer
        // starts.
        val packageData = LeManager.buildWallpaperPackage(rawParData, screenSize).getOrThrow()
        emitAll(LeManager.transferWallpaperPackage(packageData, verCode, flashOffset, maxSize))
    }
}
