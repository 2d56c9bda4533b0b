/*
 * Scores how much of one text survives in another using an LCS over letters and digits; kept and
 * replaced build on that score.
 */
package com.calvarel.shuru

// 判断剪贴板文本在最终文本里保留了多少
object Survive {
    private fun core(s: String): String = s.filter { it.isLetterOrDigit() }.lowercase()

    // clip 在 final 中的覆盖率（0..1）：LCS 长度 / clip 长度
    fun coverage(clip: String, final: String): Double {
        // Punctuation, spaces and case are ignored, e.g. "Hi, There" compares as "hithere".
        val a = core(clip); val b = core(final)
        if (a.isEmpty()) return 0.0
        if (b.contains(a)) return 1.0
        val n = a.length; val m = b.length
        // Two-row LCS: after row i, cur[j] holds the LCS of a's first i and b's first j chars;
        // cur[0] stays 0.
        var prev = IntArray(m + 1); var cur = IntArray(m + 1)
        for (i in 1..n) {
            for (j in 1..m)
                cur[j] = if (a[i - 1] == b[j - 1]) prev[j - 1] + 1 else maxOf(prev[j], cur[j - 1])
            System.arraycopy(cur, 0, prev, 0, m + 1)
        }
        // E.g. clip "abc" against final "ab" gives LCS 2, so coverage is 2/3; an empty final gives
        // 0.
        return prev[m].toDouble() / n
    }

    // 覆盖率不低于 0.5 即视为保留
    fun kept(clip: String, final: String): Boolean =
        coverage(clip, final) >= 0.5

    // 两段文本都非空、不同、互不包含且互相都未保留时，视为被替换
    fun replaced(prev: String, now: String): Boolean =
        prev.isNotBlank() && now.isNotBlank() && prev != now &&
            !now.contains(prev) && !prev.contains(now) && !kept(prev, now) && !kept(now, prev)
}
