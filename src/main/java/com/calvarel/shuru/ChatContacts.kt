/*
 * A fixed list of chat peers; looking up an unknown id returns the first peer, so the lookup never
 * yields null.
 */
package com.calvarel.shuru

object ChatContacts {
    data class Peer(val id: String, val name: String, val ready: Boolean)
    val all = listOf(
        Peer("dazhu", "大猪", true),
        Peer("antigravity", "反重力", false),
        Peer("muse", "Muse", false),
    )
    fun named(id: String) = all.firstOrNull { it.id == id } ?: all.first()
}
