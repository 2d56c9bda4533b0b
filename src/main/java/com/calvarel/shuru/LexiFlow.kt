/*
 * Turns recognized text into English vocabulary candidates, keeps them in a file-backed queue, and
 * hands them to the PKG app as explicit ADD_WORD activity intents. Words flow from extract into
 * Queue.add, are read back with list, are delivered by sendBatch, and leave the queue only through
 * markSent, which also stops them from ever being queued again. Queue guards its pending list and
 * sent set with one monitor and rewrites the whole JSON file after each change that it saves.
 */
package com.calvarel.shuru

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import java.io.File

/**
 * LexiFlow 联动（com.lexiflow.app）：从识别文本里抽英文生词，
 * 攒进本地队列，再通过 ACTION_ADD_WORD Intent 批量交给 LexiFlow。
 *
 * Intent 格式：
 *   - action   com.lexiflow.app.ACTION_ADD_WORD
 *   - 类别     android.intent.category.DEFAULT
 *   - 包名     setPackage("com.lexiflow.app")，只投给 LexiFlow
 *   - extra    String "word"    必填，最多 80 字符
 *              String "context" 可选，语境句，最多 500 字符
 *   - flags    FLAG_ACTIVITY_NEW_TASK
 */
object LexiFlow {

    /**
     * Used both as the install check target and as the explicit package on every intent, so no
     * other app can receive the words.
     */
    const val PKG = "com.lexiflow.app"
    const val ACTION_ADD_WORD = "com.lexiflow.app.ACTION_ADD_WORD"

    /** 单条 Intent 携带的语境句最大长度。*/
    const val CONTEXT_MAX = 500

    /** 词本身的上限。*/
    const val WORD_MAX = 80

    /** 单次 batch 最大条数。*/
    const val BATCH_MAX = 20

    /**
     * 轻量停用词：只过滤最高频的虚词，不试图当完整词典。
     */
    val STOP = setOf(
        "the", "and", "for", "are", "but", "not", "you", "all", "any", "can",
        "had", "her", "was", "one", "our", "out", "has", "him", "his", "how",
        "its", "may", "new", "now", "old", "see", "two", "who", "did", "get",
        "got", "let", "say", "she", "too", "use", "way", "yes", "yeah", "okay",
        "this", "that", "with", "have", "from", "they", "will", "would",
        "there", "their", "what", "about", "which", "when", "make", "like",
        "time", "just", "know", "take", "into", "year", "your", "good",
        "some", "could", "them", "than", "then", "look", "only", "come",
        "over", "also", "back", "after", "work", "first", "well", "even",
        "want", "because", "these", "give", "most", "were", "been", "being",
        "here", "very", "much", "more", "such", "where", "while", "should",
        "does", "doing", "done", "each", "other", "those", "through", "both",
        "same", "again", "own", "off", "why", "whom", "whose", "shall",
        "might", "must", "upon", "onto", "ours", "yours", "mine", "myself",
        "yourself", "itself", "himself", "herself", "ourselves", "themselves",
        "hello", "thanks", "thank", "please", "sorry", "ok", "hmm", "uh", "um",
        "lol", "really", "thing", "things", "something", "anything", "nothing",
        "everything", "someone", "anyone", "going", "gonna", "wanna", "didn",
        "doesn", "isn", "aren", "wasn", "weren", "won", "don", "can't",
        "don't", "it's", "i'm", "you're", "that's", "there's", "let's",
        "i've", "i'll", "i'd",
    )

    // 英文词（含 don't / well-known 这类单撇、连字符）。只挑单词。
    private val TOKEN = Regex("[A-Za-z]+(?:['’-][A-Za-z]+)*")

    // 按句末标点（中英文）、分号与换行分块，每块作为其中词的语境句。
    private val SENTENCE_END = Regex("(?<=[.!?。！？；;\\n])")

    /**
     * 从 [text] 抽候选：英文词、去重、丢停用词，包装为 [Word]。
     * [now] 作为每个词的时间戳。
     */
    fun extract(text: String, now: Long = System.currentTimeMillis()): List<Word> {
        // Lowercased keys, so "Word" and "word" in one text count once; the first spelling seen is
        // kept.
        val seen = HashSet<String>()
        val out = ArrayList<Word>()
        // The lookbehind split is zero-width, so each chunk keeps its own end mark: "Hi there.
        // Ephemeral words!" gives "Hi there." and " Ephemeral words!" plus a trailing empty chunk
        // that yields no tokens.
        for (sentence in text.split(SENTENCE_END)) {
            // Collapses newlines and runs of spaces so the context sent along is one clean line.
            val ctx = sentence.replace(Regex("\\s+"), " ").trim()
            for (m in TOKEN.findAll(ctx)) {
                // Curly apostrophes become straight ones so contractions like "don’t" match the
                // STOP entries.
                val raw = m.value.replace('’', '\'')
                val key = raw.lowercase()
                // Counts letters only, so "don't" has 4 and passes this check; in the example,
                // "Hi" is dropped here and "there" by STOP, leaving "Ephemeral" and "words".
                if (raw.count { it.isLetter() } < 3) continue  // 少于 3 个字母的丢掉
                if (key in STOP) continue
                if (!seen.add(key)) continue
                out.add(Word(word = raw.take(WORD_MAX), context = ctx.take(CONTEXT_MAX), ts = now))
            }
        }
        return out
    }

    /** LexiFlow 是否已安装。*/
    fun installed(ctx: Context): Boolean = try {
        // Any failure, including the not-found exception for an absent package, reads as not
        // installed.
        ctx.packageManager.getPackageInfo(PKG, 0); true
    } catch (_: Throwable) { false }

    /**
     * 单个词的 Intent。显式设包名，只投给 LexiFlow。
     */
    fun addWordIntent(w: Word): Intent =
        Intent(ACTION_ADD_WORD).apply {
            `package` = PKG
            addCategory(Intent.CATEGORY_DEFAULT)
            // Trimmed before truncation, so surrounding spaces never use up the 80-character
            // limit.
            putExtra("word", w.word.trim().take(WORD_MAX))
            // 语境为空或与词本身相同时不发送语境。
            val c = w.context.trim()
            // Case-insensitive, so a context of "Apple" for the word "apple" is left out.
            if (c.isNotBlank() && !c.equals(w.word.trim(), ignoreCase = true)) {
                putExtra("context", c.take(CONTEXT_MAX))
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    /**
     * 用一次 [startActivities] 把 [words] 整批交给 LexiFlow。
     * 空列表返回 true；解析不到目标、启动失败或权限问题返回 false。
     */
    fun sendBatch(ctx: Context, words: List<Word>): Boolean {
        if (words.isEmpty()) return true
        // No BATCH_MAX slicing happens here; the whole list becomes one array.
        val intents = words.map { addWordIntent(it) }.toTypedArray()
        // 先用第一条 Intent 探一下能否解析到目标。
        val probe = intents[0]
        // All intents share action, package and category, so resolving the first stands for the
        // batch; a throw from the package manager also counts as unresolvable.
        if (runCatching { ctx.packageManager.resolveActivity(probe, 0) }.getOrNull() == null) return false
        return try { ctx.startActivities(intents); true } catch (_: ActivityNotFoundException) { false } catch (_: SecurityException) { false }
    }

    data class Word(val word: String, val context: String, val ts: Long)

    /**
     * 本机攒词队列，持久化到 [file]。
     * pending 上限 500，超了丢最早的。
     *
     * 线程安全：list / size / add / markSent / clear 全部在同一把锁下读写。
     */
    class Queue(private val file: File) {
        private val pending = ArrayList<Word>()
        // sent 集合记录发过的词，发过就不再入队；clear() 只清 pending，不清 sent。
        // 用 LinkedHashSet 保持插入顺序，便于按 FIFO 裁剪。
        private val sent = LinkedHashSet<String>()

        /**
         * Runs before any synchronized method can be called, so the lock is not needed while
         * loading.
         */
        init { load() }

        /**
         * Returns a copy so callers can iterate without holding the lock while add or markSent
         * mutate pending.
         */
        @Synchronized fun list(): List<Word> = ArrayList(pending)

        @Synchronized fun size(): Int = pending.size

        /**
         * 入队。同词（小写）已在队列中或已发送过则跳过。
         * 超 500 丢最早。返回新加入的条数。
         */
        @Synchronized fun add(words: List<Word>): Int {
            // Also catches duplicates inside words itself, since each new key is added to this
            // set.
            val existing = pending.map { it.word.lowercase() }.toHashSet()
            var added = 0
            for (w in words) {
                val k = w.word.lowercase()
                // 已发出的词不再排队。
                if (k in sent || !existing.add(k)) continue
                pending.add(w); added++
            }
            val cap = 500
            // Trims from the front, the oldest entries: with 499 pending and 3 new words, the list
            // reaches 502 and the two oldest are removed.
            while (pending.size > cap) pending.removeAt(0)
            if (added > 0) save()
            return added
        }

        /**
         * 把这批词移出 pending、记进 sent。
         */
        @Synchronized fun markSent(words: List<Word>) {
            // Keys are removed from pending and added to sent whether or not they were queued.
            val keys = words.map { it.word.lowercase() }.toSet()
            pending.removeAll { it.word.lowercase() in keys }
            sent.addAll(keys)
            // sent 上限 5000，超了按 FIFO 裁头。
            val sentCap = 5000
            // The iterator's first element is the earliest inserted key; re-adding an existing key
            // does not move it, so it keeps its original place for trimming.
            while (sent.size > sentCap) sent.remove(sent.iterator().next())
            save()
        }

        /**
         * Leaves sent untouched, so cleared words that were already sent stay blocked.
         */
        @Synchronized fun clear() { pending.clear(); save() }

        private fun load() {
            try {
                if (!file.isFile) return
                val o = org.json.JSONObject(file.readText())
                val arr = o.optJSONArray("pending") ?: org.json.JSONArray()
                for (i in 0 until arr.length()) {
                    val q = arr.getJSONObject(i)
                    // Missing "c" or "ts" fall back to an empty string and 0, but a missing "w"
                    // throws and stops loading at that entry.
                    pending.add(Word(q.getString("w"), q.optString("c"), q.optLong("ts")))
                }
                val s = o.optJSONArray("sent") ?: org.json.JSONArray()
                // Read after pending, so a failure in the pending array leaves sent empty.
                for (i in 0 until s.length()) sent.add(s.getString(i))
            } catch (_: Throwable) {
                // 读取或解析失败就忽略，按已读到的内容继续工作。
            }
        }

        private fun save() {
            try {
                val arr = org.json.JSONArray()
                for (w in pending) arr.put(
                    org.json.JSONObject().put("w", w.word).put("c", w.context).put("ts", w.ts)
                )
                val o = org.json.JSONObject()
                    .put("pending", arr)
                    .put("sent", org.json.JSONArray(sent.toList()))
                // The full JSON goes to a sibling .tmp file that is then renamed over file, so
                // this method never writes file itself in place.
                val tmp = File(file.path + ".tmp")
                tmp.writeText(o.toString())
                tmp.renameTo(file)
            } catch (_: Throwable) {
                // 落盘失败忽略，下一次 save 再试。
            }
        }
    }
}
