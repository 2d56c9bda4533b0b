package com.calvarel.shuru

/** 本地统计结果（今天 / 近 N 天），秒为单位。 */
class LocalReport(
    val days: Int, val unlocks: Int, val activeSec: Long, val noiseSec: Long, val topApps: List<AppRow>,
    val wechatCount: Int, val wechatSec: Long, val wechatMaxSec: Long, val wechatMaxAt: String,
    val hookHours: List<HourStat>, val speechCount: Int, val speechSamples: List<SaidSample>,
) {
    data class AppRow(val label: String, val sec: Long, val count: Int)

    /** 有任何使用记录（会话、解锁）或输入记录 */
    fun hasAnyData() = unlocks > 0 || topApps.isNotEmpty() || noiseSec > 0 || speechCount > 0
}
