package com.calvarel.shuru

// 一段识别片段:id、时间、文本、时长、引擎、麦克风来源。
class Clip(val id: String, val ts: Long, val text: String, val durMs: Long, val engine: String, val mic: String)
