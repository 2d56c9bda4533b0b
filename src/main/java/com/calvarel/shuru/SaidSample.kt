package com.calvarel.shuru

// 一条语音样本
data class SaidSample(
    val time: String,
    val app: String,
    val text: String,
    val nearWechat: Boolean
)
