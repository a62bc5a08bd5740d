/*
 * Maps files under the app's cache folder to content URIs and back: getUri puts the file's path
 * relative to the cache folder into the URI path, and openFile resolves that path against the
 * cache folder again. Only opening files is served; the other provider methods return null or
 * zero.
 */
package content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

// Serves the files of the cache folder, for reading, under content URIs
class FileUris : ContentProvider() {

    companion object {
        @JvmStatic
        fun getUri(context: Context, authority: String, file: File): Uri =
            Uri.Builder().scheme("content").authority(authority)
                .path("/" + file.relativeTo(context.cacheDir).path)
                .build()
    }

    /**
     * mode is ignored; the file is always opened read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
