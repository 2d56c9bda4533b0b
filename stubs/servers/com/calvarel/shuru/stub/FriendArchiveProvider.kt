// Stand-in for the friend build's archive provider (another package on the same phone, authority
// com.calvarel.shuru.friend.archive), used by the start and the tests only. It serves `root`, a
// folder laid out like Archive's (day folders holding <id>.json and the audio beside it): `entries`
// gives one row (id, day, json) per record, `file/<day>/<name>` streams a file. Like the real one
// it is guarded by the friend build's read permission and refuses callers that do not hold it.
package com.calvarel.shuru.stub

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class FriendArchiveProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.calvarel.shuru.friend.archive"
        const val PERMISSION = "com.calvarel.shuru.permission.READ_FRIEND_ARCHIVE"

        /** The friend build's archive folder. */
        @Volatile lateinit var root: File
    }

    private fun enforce() {
        if (context!!.checkCallingOrSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED)
            throw SecurityException("Permission Denial: reading $AUTHORITY requires $PERMISSION")
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        enforce()
        if (uri.pathSegments != listOf("entries")) throw IllegalArgumentException("Unknown URI $uri")
        val c = MatrixCursor(arrayOf("id", "day", "json"))
        for (day in root.listFiles { f -> f.isDirectory }.orEmpty().sortedBy { it.name })
            for (f in day.listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty().sortedBy { it.name })
                c.addRow(arrayOf(f.name.removeSuffix(".json"), day.name, f.readText()))
        return c
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        enforce()
        val seg = uri.pathSegments
        if (seg.size != 3 || seg[0] != "file") throw FileNotFoundException(uri.toString())
        val base = root.canonicalFile
        val f = File(base, "${seg[1]}/${seg[2]}").canonicalFile
        if (!f.path.startsWith(base.path + File.separator) || !f.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
