package com.calvarel.shuru

import org.json.JSONArray
import org.json.JSONObject

/**
 * Smart Lexicon: learns terms (names, product names, English terms, acronyms)
 * and recurring "recognized phrase -> corrected phrase" mappings, and applies
 * them locally to recognized text.
 *
 * Learning rules:
 * - Phrase rules only become active after APPLY_AFTER occurrences
 *   (pending -> active), unless learned as an immediate correction.
 * - Anything sensitive (long digit runs, codes, phone numbers, urls) is
 *   never learned and never merged from remote data.
 */
object Lexicon {

    const val MIN_PHRASE = 1
    const val MAX_PHRASE = 16
    const val APPLY_AFTER = 2

    private val STOP = setOf(
        // Chinese single-char filler / grammar
        "的", "了", "是", "我", "你", "他", "也", "就", "都", "还", "在", "和", "与", "或",
        "这", "那", "有", "要", "会", "能", "把", "被", "让", "对", "从", "到", "为", "而",
        "并", "很", "更", "最", "再", "去", "来", "个", "些", "什么", "怎么",
        // Chinese common words
        "一个", "这个", "那个", "自己", "可以", "因为", "然后", "另外", "现在", "已经",
        "不是", "没有", "还是", "如果", "以及", "我们", "他们", "就是", "还有",
        // English
        "the", "and", "for", "you", "are", "but", "not", "with", "this", "that"
    )

    // Patterns for content that must never become "terms"
    private val PHONE = Regex("1[3-9]\\d{9}")
    private val LONG_DIGITS = Regex("\\d{8,}")
    private val SHORT_CODE = Regex("^[0-9A-Za-z]{5,10}\$") // pure letter/digit short code, likely account / OTP
    private val URL = Regex("https?://", RegexOption.IGNORE_CASE)

    class Table {
        val terms = LinkedHashSet<String>()
        val corrections = LinkedHashMap<String, String>()
        val pending = HashMap<String, Int>()
        var remoteVersion: String = ""
        fun copy(): Table {
            val t = Table()
            t.terms.addAll(terms)
            t.corrections.putAll(corrections)
            t.pending.putAll(pending)
            t.remoteVersion = remoteVersion
            return t
        }
    }

    /**
     * Zero-width space, BOM and the ideographic space U+3000 all collapse into single ASCII
     * spaces.
     */
    fun normalize(s: String): String =
        s.replace('\u200B', ' ').replace('\uFEFF', ' ')
            .replace(Regex("[\\s\\u3000]+"), " ").trim()

    /** Content that must never be learned or synced as terms/corrections. */
    fun sensitive(s: String): Boolean {
        val t = s.trim()
        // Empty input counts as sensitive, so blank text is never learned or merged.
        if (t.isEmpty()) return true
        if (URL.containsMatchIn(t)) return true
        if (PHONE.containsMatchIn(t)) return true
        if (LONG_DIGITS.containsMatchIn(t)) return true      // ids / order numbers / qty
        if (looksLikeCode(t)) return true
        return false
    }

    /** Short ASCII alphanumeric mixing letters and digits → likely a code/OTP. */
    internal fun looksLikeCode(t: String): Boolean {
        // For example, "ab12c" is a code, while "hello" and "12345" are not.
        if (t.length !in 5..10) return false
        // Only ASCII letters and digits qualify, so a 5–10 char CJK string is never treated as a
        // code.
        val alnum = t.all { it.isLetterOrDigit() && it.code < 128 }
        if (!alnum) return false
        val hasDigit = t.any { it.isDigit() }
        val hasLetter = t.any { (it in 'A'..'Z') || (it in 'a'..'z') }
        return hasDigit && hasLetter   // mixed code; pure letters are fine as terms
    }

    /** Replace learned phrases with their corrections. */
    fun apply(text: String, table: Table): String {
        if (text.isEmpty() || table.corrections.isEmpty()) return text
        // Longest keys first so longer phrases win over their substrings
        val keys = table.corrections.keys.sortedByDescending { it.length }
        val sb = StringBuilder()
        var i = 0
        while (i < text.length) {
            var matched: String? = null
            for (k in keys) {
                if (k.isEmpty() || i + k.length > text.length) continue
                if (text.regionMatches(i, k, 0, k.length)) {
                    // don't substitute across latin boundaries (avoid corrupting words)
                    if (boundary(text, i, k)) { matched = k; break }
                }
            }
            if (matched != null) {
                sb.append(table.corrections[matched])
                // Scanning resumes after the replaced span, so a correction's output is never
                // corrected again in the same pass.
                i += matched.length
            } else {
                sb.append(text[i])
                i++
            }
        }
        return sb.toString()
    }

    /**
     * Undo spurious mid-sentence periods. A 「。」 followed by more text is
     * turned into 「，」 (or dropped before 的/地/得/把/被/让) when the fragment
     * before it is short or a pause word and the next clause continues it.
     * Genuine sentence ends survive via: end-of-string, trailing particles,
     * and fragments or following clauses that don't fit these shapes.
     */
    fun fixSpuriousPeriods(text: String): String {
        if (text.isEmpty() || !text.contains('。')) return text
        val finalParticles = setOf('了', '呢', '吧', '啊', '呀', '嘛', '吗', '么',
            '哦', '哈', '哇', '咯', '欸')
        val continuation = setOf('的', '地', '得', '把', '被', '让', '给', '更',
            '才', '却', '并', '而', '与')
        val comparatives = listOf("真正", "更好", "比较", "非常", "特别", "一些", "一个", "这种")
        val pauses = setOf("想", "能", "能否", "能够", "怎么能够", "而且", "但是", "不过",
            "然后", "就是", "所以")
        val possessive = setOf('的', '地', '得', '把', '被', '让')
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c != '。') { out.append(c); i++; continue }
            i++
            var j = i
            while (j < text.length && text[j].isWhitespace()) j++
            if (j >= text.length) { out.append('。'); continue }       // genuine end
            // Demoted periods become '，', which is not in this set. The fragment therefore spans
            // earlier demotions and then fails the CJK-only size check unless it is a pause word.
            val prevMark = (out.length - 1 downTo 0)
                .firstOrNull { "。！？；;!?".contains(out[it]) } ?: -1
            val fragment = out.substring(prevMark + 1).trim()
            // 1) ends with a final particle → genuine sentence end
            if (fragment.lastOrNull() != null && finalParticles.contains(fragment.last())) {
                out.append('。'); continue
            }
            // 2) short fragments (1-4 CJK chars, or 2-12 letters without CJK) are
            //    likely broken-off clauses
            val chLen = fragment.count { it.code in 0x4E00..0x9FFF }
            val chineseSized = chLen in 1..4 && fragment.all { it.code in 0x4E00..0x9FFF || it.isWhitespace() }
            val latinLetters = fragment.filter { it.isLetter() }
            val latinSized = latinLetters.isNotEmpty() && latinLetters.length in 2..12 &&
                fragment.all { it.isLetter() || it.isWhitespace() } &&
                fragment.none { it.code in 0x4E00..0x9FFF }
            // 3) next clause re-opens with a particle? (的/把/被/让/给/更 …)
            val next = text.substring(j)
            val nextOpensClause = !next.isEmpty() && continuation.contains(next[0])
            // 4) next starts with a comparative (真正更好/比较理想)
            val nextComparative = comparatives.any { next.startsWith(it) }
            // 5) the fragment before the period is a pause word (想/能/而且/但是/不过 …)
            val nextPauseKick = fragment in pauses
            // The fragment must be short or a pause word, and the next clause must visibly
            // continue it. A pause word satisfies both sides alone.
            val okEnd = (chineseSized || latinSized || nextPauseKick) &&
                (nextOpensClause || nextComparative || nextPauseKick)
            if (!okEnd) { out.append('。'); continue }
            // demote 「。」→「，」, but drop it entirely when the next clause
            // opens with 的/地/得/把/被/让
            val nextFirst = next.firstOrNull()
            // For example, "我想。把它改了" becomes "我想把它改了": fragment "我想" is 2 CJK chars and the next
            // clause opens with 把, so the period is dropped.
            if (nextFirst == null || !possessive.contains(nextFirst)) out.append('，')
        }
        return out.toString()
    }

    /** Full local post-processing: corrections first, then split-sentence repair. */
    fun polish(text: String, table: Table): String =
        fixSpuriousPeriods(apply(text, table))

    private fun latinOrDigit(c: Char) = latin(c) || c.isDigit()

    private fun boundary(s: String, i: Int, key: String): Boolean {
        val firstLatin = latin(key[0])
        if (firstLatin && i > 0 && latinOrDigit(s[i - 1])) return false
        val end = i + key.length
        val lastLatin = latin(key.last())
        if (lastLatin && end < s.length && latinOrDigit(s[end])) return false
        return true
    }

    data class LearnResult(val table: Table, val newTerms: Int, val newOrPending: Int)

    /**
     * @param immediate true to treat diffs as explicit corrections and
     *   activate them without waiting for APPLY_AFTER.
     */
    fun learn(recognized: String, committed: String, table: Table,
              immediate: Boolean = false): LearnResult {
        /**
         * The caller's table is never mutated. Every result is a fresh copy.
         */
        val t = table.copy()
        val rec = normalize(recognized)
        val com = normalize(committed)
        var terms = 0; var phrases = 0

        // Always mine terms from the committed text (Chinese runs + Latin words)
        if (com.isNotEmpty() && !sensitive(com)) terms += addTerms(com, t)

        /**
         * Terms mined above are still reported when there is no usable diff.
         */
        if (rec.isEmpty() || com.isEmpty() || rec == com) return LearnResult(t, terms, 0)

        // If the texts differ wildly, the "diff" isn't a reliable
        // correction — discard it.
        if (similarity(rec, com) < 0.40) return LearnResult(t, terms, 0)

        // Align and extract conservative local phrase diffs
        for ((old, new) in diffPhrases(rec, com)) {
            if (!usablePhrase(old) || !usablePhrase(new) || old == new) continue
            if (sensitive(old) || sensitive(new)) continue
            if (t.corrections[old] == new) continue          // already active
            val active = t.corrections.containsKey(old)
            // An existing active mapping blocks even an immediate correction to a different value.
            if (active && t.corrections[old] != new) continue // don't overwrite an existing mapping
            if (immediate) {
                t.corrections[old] = new
                // An immediate activation clears any pending count for the same pair.
                t.pending.remove("$old\t$new")
                phrases++
            } else {
                val key = "$old\t$new"
                // Pending keys are "old\tnew". The first sighting stores 1, and the second reaches
                // APPLY_AFTER (2) and activates. phrases counts both pending and activating
                // sightings.
                val c = (t.pending[key] ?: 0) + 1
                t.pending[key] = c
                phrases++
                if (c >= APPLY_AFTER) {
                    t.corrections[old] = new
                    t.pending.remove(key)
                }
            }
        }
        return LearnResult(t, terms, phrases)
    }

    /** Merge a remote/cloud table INTO the local one. Locally-earned values win. */
    fun mergeRemote(local: Table, remote: Table): Table {
        val m = local.copy()
        // remote terms fill in; never replace local observations (none evicted)
        for (term in remote.terms) if (usableTerm(term)) m.terms.add(term)
        // remote corrected values fill only where local has nothing for that key
        for ((k, v) in remote.corrections) {
            if (!usablePhrase(k) || !usablePhrase(v) || sensitive(k) || sensitive(v)) continue
            // conflicting: keep LOCAL (never replace user's learned value)
            if (m.corrections.containsKey(k) && m.corrections[k] != v) continue
            m.corrections[k] = v
        }
        // An empty remote version keeps the local one.
        m.remoteVersion = remote.remoteVersion.ifEmpty { m.remoteVersion }
        return m
    }

    /** Bounded metadata for a cloud prompt: manual terms, correction values and learned terms. */
    fun cloudContext(manual: String, table: Table, limit: Int = 2000): String {
        val out = LinkedHashSet<String>()
        // Manual terms are split on ASCII and full-width commas, 、 and whitespace.
        manual.split(Regex("[,，、\\s]+")).map { it.trim() }.filter { it.isNotEmpty() && !sensitive(it) }
            .forEach { out.add(it) }
        table.corrections.values.filter { usableTerm(it) }.forEach { out.add(it) }
        table.terms.filter { usableTerm(it) }.forEach { out.add(it) }
        val sb = StringBuilder()
        for (w in out) {
            // The first word is always appended, even if it is longer than limit. The first word
            // that does not fit stops the loop, so later shorter words are not tried.
            if (sb.isNotEmpty() && sb.length + 1 + w.length > limit) break
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(w)
        }
        return sb.toString()
    }

    fun toJson(table: Table): String {
        val o = JSONObject()
        o.put("version", table.remoteVersion)
        val terms = JSONArray(); table.terms.forEach { terms.put(it) }
        o.put("terms", terms)
        val cor = JSONObject(); for ((k, v) in table.corrections) cor.put(k, v)
        o.put("corrections", cor)
        val pend = JSONObject(); for ((k, v) in table.pending) pend.put(k, v)
        o.put("pending", pend)
        return o.toString()
    }

    fun fromJson(s: String, asRemote: Boolean = false): Table {
        val t = Table()
        if (s.isBlank()) return t
        val o = JSONObject(s)
        t.remoteVersion = o.optString("version")
        o.optJSONArray("terms")?.let { a ->
            for (i in 0 until a.length()) {
                val term = a.optString(i).trim()
                if (usableTerm(term)) t.terms.add(term)
            }
        }
        o.optJSONObject("corrections")?.let { obj ->
            for (k in obj.keys()) {
                val v = obj.optString(k)
                if (usablePhrase(k) && usablePhrase(v) && !sensitive(k) && !sensitive(v)) t.corrections[k] = v
            }
        }
        // Remote pending counts are ignored, so remote data cannot push a local pair to
        // activation.
        if (!asRemote) {
            o.optJSONObject("pending")?.let { obj ->
                for (k in obj.keys()) t.pending[k] = obj.optInt(k)
            }
        }
        return t
    }

    private fun usableTerm(s: String): Boolean {
        val t = s.trim()
        if (t.length !in 2..24) return false
        // The stop list is checked both lowercased and as written, so "The" is rejected like
        // "the".
        if (t.lowercase() in STOP || t in STOP) return false
        return !sensitive(t)
    }

    private fun usablePhrase(s: String): Boolean {
        val t = s.trim()
        if (t.length !in 2..MAX_PHRASE) return false
        // CJK characters count as letters here. A purely Chinese phrase passes; punctuation-only
        // text does not.
        if (t.none { it.isLetter() }) return false
        // reject phrases made only of digits, spaces and .,-/
        if (t.all { it.isDigit() || it.isWhitespace() || it in ".,-/" }) return false
        return !sensitive(t)
    }

    // ---- term mining ----

    private val EN = Regex("[A-Za-z][A-Za-z0-9+\\-.]{2,}")
    private val CN = Regex("[\\u4e00-\\u9fff]{2,8}")

    private fun addTerms(text: String, t: Table): Int {
        var n = 0
        // A match needs 3 or more chars, a letter first and then letters, digits, '+', '-' or '.'.
        EN.findAll(text).forEach { m ->
            val w = m.value
            if (usableTerm(w) && t.terms.add(w)) n++
        }
        // take each CJK run of 2-8 chars as a term candidate
        var idx = 0
        while (idx < text.length) {
            val c = text[idx]
            if (c.code in 0x4E00..0x9FFF) {
                var j = idx
                // A CJK run longer than 8 chars is skipped whole, not truncated.
                while (j < text.length && text[j].code in 0x4E00..0x9FFF) j++
                val run = text.substring(idx, j)
                if (run.length in 2..8 && usableTerm(run) && t.terms.add(run)) n++
                idx = j
            } else idx++
        }
        return n
    }

    // ---- diff alignment ----

    private fun similarity(a: String, b: String): Double {
        if (a == b) return 1.0
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val lcs = lcs(a, b)
        // This is a Dice-style ratio over the LCS. For "abcd" vs "abxd", lcs = 3, so 2*3/(4+4) =
        // 0.75.
        return 2.0 * lcs / (a.length + b.length)
    }

    private fun lcs(a: String, b: String): Int {
        val n = a.length; val m = b.length
        val prev = IntArray(m + 1); val cur = IntArray(m + 1)
        for (i in 1..n) {
            for (j in 1..m) {
                // Only two rows are kept. cur[0] is never written and stays 0, which serves as the
                // empty-prefix column.
                cur[j] = if (a[i - 1] == b[j - 1]) prev[j - 1] + 1 else maxOf(prev[j], cur[j - 1])
            }
            // current row becomes the previous row
            System.arraycopy(cur, 0, prev, 0, m + 1)
        }
        return prev[m]
    }

    /**
     * Align recognized vs committed; return substitution blocks [old -> new]
     * where the local-phrase pairs can be learned.
     */
    internal fun diffPhrases(a: String, b: String): List<Pair<String, String>> {
        // char-level edit-distance alignment via simple dynamic programming
        val n = a.length; val m = b.length
        // The full (n+1)×(m+1) table is kept because backtracking reads it after filling.
        val dp = Array(n + 1) { IntArray(m + 1) }
        for (i in 1..n) dp[i][0] = i
        for (j in 1..m) dp[0][j] = j
        for (i in 1..n) for (j in 1..m) {
            dp[i][j] = if (a[i - 1] == b[j - 1]) dp[i - 1][j - 1]
                       else 1 + minOf(dp[i - 1][j], dp[i][j - 1], dp[i - 1][j - 1])
        }
        // backtrack to get alignment operations
        var i = n; var j = m
        val ops = ArrayList<Triple<Char, String, String>>() // (op, a, b)
        while (i > 0 || j > 0) {
            when {
                i > 0 && j > 0 && a[i - 1] == b[j - 1] -> { ops.add(Triple('M', a[i - 1].toString(), b[j - 1].toString())); i--; j-- }
                // On a mismatch, a replacement is preferred over an insertion, and an insertion
                // over a deletion. With equal costs this groups the edits into substitution blocks
                // rather than split insert/delete runs.
                i > 0 && j > 0 && dp[i][j] == dp[i - 1][j - 1] + 1 -> { ops.add(Triple('R', a[i - 1].toString(), b[j - 1].toString())); i--; j-- }
                j > 0 && dp[i][j] == dp[i][j - 1] + 1 -> { ops.add(Triple('I', "", b[j - 1].toString())); j-- }
                else -> { ops.add(Triple('D', a[i - 1].toString(), "")); i-- }
            }
        }
        ops.reverse()
        // collect contiguous replacement blocks as phrase pairs
        val out = ArrayList<Pair<String, String>>()
        var k = 0
        while (k < ops.size) {
            if (ops[k].first == 'M') { k++; continue }
            val sa = StringBuilder(); val sb = StringBuilder()
            while (k < ops.size && ops[k].first != 'M') {
                sa.append(ops[k].second); sb.append(ops[k].third); k++
                if (sa.length >= MAX_PHRASE || sb.length >= MAX_PHRASE) break
            }
            val oa = sa.toString(); val nb = sb.toString()
            // only blocks with both sides non-empty and different become pairs
            if (oa.isNotEmpty() && nb.isNotEmpty() && oa != nb) {
                out.add(oa to nb)
            }
        }
        return out
    }

    private fun latin(c: Char) = c in 'A'..'Z' || c in 'a'..'z'
}
