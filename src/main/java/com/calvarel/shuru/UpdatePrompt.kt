/*
 * Downloads on the IO dispatcher, then reports the outcome on screen.
 */
package com.calvarel.shuru

import android.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 在 IO 线程下载更新包并拉起安装，结果回显到词库状态或弹窗
internal suspend fun SettingsActivity.showUpdate(apk: Updater.Apk) {
    val msg = withContext(Dispatchers.IO) { downloadMessage(apk) }
    // Only this exact string goes into tvLex after the lexicon status; every other message, errors
    // included, opens a dialog.
    if (msg == "正在调起系统安装") tvLex.text = LexiconStore.status(this) + "\n" + msg
    else AlertDialog.Builder(this).setMessage(msg).setPositiveButton("好", null).show()
}
