/*
 * Builds an export file in cacheDir/exports with the withAudio flag fixed to true and returns it;
 * blocking, so call it off the main thread.
 */
package com.calvarel.shuru

import java.io.File

// 导出 zip（IO 上）
class ExportZipBuildCoroutine(
    private val activity: HistoryActivity,
    private val entries: List<Entry>,
    private val title: String,
    private val now: Long,
    private val usage: UsageExport
) {
    fun execute(): File {
        return Upload.build(File(activity.cacheDir, "exports"), entries, title, now, true, usage)
    }
}
