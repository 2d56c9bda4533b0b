/*
 * Removes <|...|> tags, collapses punctuation runs and trims leading punctuation.
 */
package com.calvarel.shuru

object Text {
    // 连续标点折叠成第一个，去掉 <|EMOTION|> 之类标签和起头标点
    private val dupPunct = Regex("([，。、！？；：,.!?;:])[，。、！？；：,.!?;:\\s]*")

    fun clean(s: String): String {
        var t = s.replace(Regex("<\\|[^|]*\\|>"), "").trim()
        // E.g. "好，，。 吗" becomes "好，吗", with the whitespace inside the run also dropped.
        t = dupPunct.replace(t) { it.groupValues[1] }
        return t.trimStart('，', '。', '、', ',', '.', ' ', '；', '：').trim()
    }

    /**
     * Spaces count as punctuation here too.
     */
    fun isPunct(c: Char): Boolean = !c.isLetterOrDigit()
}
