/*
 * Builds the export on IO, closes the progress dialog, records in pendingUntil how far this upload
 * reaches, and opens sharing; a failed build or share shows a long toast.
 */
package com.calvarel.shuru

import android.app.ProgressDialog
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 上传/分享流程
class UploadCoroutine(
    private val pd: ProgressDialog,
    private val activity: HistoryActivity,
    private val entries: List<Entry>,
    private val scope: String,
    private val now: Long,
    private val withAudio: Boolean,
    private val usage: UsageExport
) {
    suspend fun execute() {
        // Build exceptions become a failed Result instead of escaping execute.
        val r = runCatching {
            withContext(Dispatchers.IO) {
                UploadBuildCoroutine(activity, entries, scope, now, withAudio, usage).execute()
            }
        }
        // Dismissed whether the build succeeded or failed, before any toast.
        pd.dismiss()
        if (r.isSuccess) {
            val file = r.getOrThrow()
            if (entries.isNotEmpty()) {
                val before = activity.prefs.uploadedUntil
                val maxTs = entries.maxOf { it.ts }
                // For example, uploadedUntil 500 and a newest entry at 300 keep 500, so the mark
                // never moves backward.
                activity.pendingUntil = maxOf(before, maxTs)
            } else {
                // With no entries, the mark becomes the export time now.
                activity.pendingUntil = now
            }
            runCatching { Upload.share(activity, file) }.onFailure {
                // Clears the pending mark when sharing cannot start.
                activity.pendingUntil = 0L
                Toast.makeText(activity, "打不开分享：${it.message}", Toast.LENGTH_LONG).show()
            }
        }
        // Runs only for a failed build; success was handled above.
        r.onFailure { Toast.makeText(activity, "生成失败：${it.message}", Toast.LENGTH_LONG).show() }
    }
}
