/*
 * Deletes one day on the IO dispatcher, then refreshes the history screen.
 */
package com.calvarel.shuru

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 删一天后重载列表
class DayReloadCoroutine(
    private val activity: HistoryActivity,
    private val day: String
) {
    suspend fun execute() {
        withContext(Dispatchers.IO) {
            DayDeleteCoroutine(activity, day).execute()
        }
        // Runs only after the deletion returns, back on the caller's dispatcher.
        activity.load()
    }
}
