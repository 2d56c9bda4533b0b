/*
 * Accumulates one composition's clips and flags. touch sets startTs only on the first touch after
 * reset, and reset clears all state.
 */
package com.calvarel.shuru

// 单次组合上下文:累积本次的 Clip。
class Comp {
    val clips = ArrayList<Clip>()
    var dirty = false       // 是否有待写入内容
    var startTs = 0L        // 首次 touch 的时间
    var typed = false       // 本段是否已敲过键

    fun touch() {
        if (!dirty) {
            dirty = true
            if (startTs == 0L) startTs = System.currentTimeMillis()
        }
    }

    fun reset() {
        clips.clear(); dirty = false; typed = false; startTs = 0L
    }
}
