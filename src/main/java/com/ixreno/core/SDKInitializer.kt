/*
 * Hooks SDK setup into app startup. When declared in a manifest, Android creates this
 * ContentProvider and calls onCreate while the process starts, and onCreate hands the context to
 * LeManager.setup.
 */
package com.ixreno.core

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * Automatically initializes the SDK.
 */
class SDKInitializer : ContentProvider() {

    override fun onCreate(): Boolean {
        // Without an attached context, setup is skipped and creation reports failure.
        val ctx = context ?: return false
        LeManager.setup(ctx)
        return true
    }

    /**
     * The provider serves no data: query, getType and insert return null, and delete and update
     * return 0.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
