package com.calvarel.shuru

/** 一个 24 小时桶的汇总。 */
data class HourStat(
    val hour: Int,          // 0..23
    val totalSec: Long,     // 总秒数
    val wechatSec: Long,    // 微信停留秒数
    val wechatCount: Int,   // 进入微信次数
    val switches: Int,      // 应用切换次数
)
