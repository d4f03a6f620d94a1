/*
 * Serves bundled assets to other apps through a read-only content provider. openFile copies the
 * named asset into a same-named file in the cache dir and returns a read-only descriptor to that
 * copy. getType guesses the MIME type from the same last path segment. query and insert return
 * null, and update and delete return 0.
 */
package net.obrirel.escv

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

/**
 * Serves the app's assets as content://net.obrirel.escv.provider/<asset> (the ReadMe for a PDF
 * viewer, the placeholder images), through a copy in the cache dir.
 */
class AssetProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only the last path segment names the asset, so any leading segments are ignored, and a
        // uri without segments fails as not found.
        val name = uri.lastPathSegment ?: throw FileNotFoundException(uri.toString())
        val file = File(context!!.cacheDir, name)
        try {
            // The copy is rewritten on every open, so the cached file follows the asset. A missing
            // asset or an IO failure is rethrown as FileNotFoundException, the exception openFile
            // declares.
            context!!.assets.open(name).use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            throw FileNotFoundException("$uri: ${e.message}")
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * A name ending in .pdf gives application/pdf, and a name without a known extension gives
     * null.
     */
    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
}
