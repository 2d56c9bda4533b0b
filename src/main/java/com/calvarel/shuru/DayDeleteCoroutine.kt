/*
 * Synchronously deletes one day from Archive on the caller's thread.
 */
package com.calvarel.shuru

// 删一天；调用方应在 IO 上执行并随后重载列表
class DayDeleteCoroutine(private val activity: HistoryActivity, private val day: String) {
    fun execute() {
        Archive.deleteDay(activity, day)
    }
}
