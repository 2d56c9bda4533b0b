package com.calvarel.shuru

// One line of the usage history: a session entered or left, or an entry that was said.
sealed class UsageLine {
    data class Said(val e: Entry) : UsageLine()
    /**
     * Enter and Leave carry the same session type; Enter's may still have end 0.
     */
    data class Enter(val s: UsageSession) : UsageLine() // session started, may not have ended yet
    data class Leave(val s: UsageSession) : UsageLine() // session ended
}
