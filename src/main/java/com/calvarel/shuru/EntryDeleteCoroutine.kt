package com.calvarel.shuru

// 删一条；调用方应在 IO 上执行并随后重载列表
class EntryDeleteCoroutine(private val entry: Entry) {
    /**
     * Does no dispatching itself; EntryReloadCoroutine supplies the IO context.
     */
    fun execute() {
        entry.delete()
    }
}
