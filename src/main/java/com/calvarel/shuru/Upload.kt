package com.calvarel.shuru

import android.app.Activity
import java.io.File

class UsageExport(val sessions: List<UsageSession>, val unlocks: List<Long>)

object Upload {
    fun build(dir: File, entries: List<Entry>, scope: String, now: Long, withAudio: Boolean, usage: UsageExport): File = TODO()
    fun share(activity: Activity, file: File) { TODO() }
}
