/*
 * Builds the export file in cacheDir/exports through Upload.build and returns it; it blocks, so
 * UploadCoroutine runs it inside Dispatchers.IO.
 */
package com.calvarel.shuru

import java.io.File

// 构建导出文件（IO 上）
class UploadBuildCoroutine(
    private val activity: HistoryActivity,
    private val entries: List<Entry>,
    private val scope: String,
    private val now: Long,
    private val withAudio: Boolean,
    private val usage: UsageExport
) {
    fun execute(): File {
        // The caller supplies the scope text and the audio flag.
        return Upload.build(File(activity.cacheDir, "exports"), entries, scope, now, withAudio, usage)
    }
}
