package com.calvarel.shuru

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * 把 cacheDir 里要交给别的 App 的文件（导出包、更新包）用 content:// 地址递出去，
 * 对方凭 FLAG_GRANT_READ_URI_PERMISSION 读。地址：content://com.calvarel.shuru.files/<cacheDir 下的相对路径>
 */
class ShareProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.calvarel.shuru.files"

        fun uriFor(ctx: Context, f: File): Uri {
            val rel = f.canonicalFile.relativeTo(ctx.cacheDir.canonicalFile).invariantSeparatorsPath
            return Uri.Builder().scheme("content").authority(AUTHORITY).path(rel).build()
        }
    }

    private fun file(uri: Uri): File {
        val base = context!!.cacheDir.canonicalFile
        val f = File(base, uri.path.orEmpty()).canonicalFile
        if (!f.path.startsWith(base.path + File.separator) || !f.isFile) throw FileNotFoundException(uri.toString())
        return f
    }

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val f = file(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(f.name, f.length())) }
    }

    override fun getType(uri: Uri): String = when (uri.path.orEmpty().substringAfterLast('.')) {
        "zip" -> "application/zip"
        "apk" -> "application/vnd.android.package-archive"
        "md" -> "text/markdown"
        else -> "application/octet-stream"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
