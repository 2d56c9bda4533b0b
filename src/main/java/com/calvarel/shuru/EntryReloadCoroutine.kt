/*
 * Deletes one entry on the IO dispatcher, then refreshes the history screen.
 */
package com.calvarel.shuru

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 删一条后重载列表
class EntryReloadCoroutine(
    private val activity: HistoryActivity,
    private val entry: Entry
) {
    suspend fun execute() {
        withContext(Dispatchers.IO) {
            EntryDeleteCoroutine(entry).execute()
        }
        // Reached only once the delete returns; if it throws, the reload is skipped.
        activity.load()
    }
}
