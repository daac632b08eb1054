// Stand-in for Android's MediaStore, which Robolectric does not keep: a provider for the `media` authority that
// stores each file the app inserts as a real file under [root] (RELATIVE_PATH/DISPLAY_NAME).
package ru.tormeto.callmer2.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class Downloads : ContentProvider() {
    companion object {
        var root = File("target/storage")
    }

    private val files = mutableListOf<File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val dir = File(root, values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "")
        dir.mkdirs()
        files += File(dir, values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file-${files.size + 1}")
        return ContentUris.withAppendedId(uri, files.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))

    /**
     * Queries give null, and updates and deletes change nothing and return 0, unlike MediaStore,
     * which answers them for the rows it holds.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
