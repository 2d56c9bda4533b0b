package com.calvarel.shuru

// 拼音引擎不在这一版里，只留下词条（词 + 词频）
object PinyinEngine {
    class Entry(val word: String, val freq: Int)
}
