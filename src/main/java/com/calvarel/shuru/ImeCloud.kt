/*
 * Fetches longer cloud candidates for the input method without blocking typing. usable() checks
 * the setting, a token, a 30-second back-off window and connectivity. request() skips keys already
 * cached or in flight, then posts on one daemon thread. Every outcome, including an empty list
 * after a failure, is cached and passed to the callback on that thread. Callers build the key with
 * key() and can read cached() first.
 */
package com.calvarel.shuru

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 输入法侧的"云候选"：有网且开关开时，把当前拼音、本地前几个候选和前文(末60字)
 * 发到 /api/ime，返回长词候选交给调用方。
 *
 * 任何失败（无网/超时/报错）一律返回空，本地候选照旧。
 * 同一(原始串+前文尾)只发一次，结果进内存 LRU + 单线程池，不并发堆积。
 */
object ImeCloud {
    internal val BASE_URL: String get() = System.getProperty("shuru.cloud") ?: "https://shuru-cloud.example"

    private val pool: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "ime-cloud").apply { isDaemon = true } }

    @Volatile private var inFlight: String? = null
    @Volatile private var failUntil = 0L   // 失败短时熔断

    // key=原始串+前文末60字；LRU 200 条
    private val cache = object : LinkedHashMap<String, List<String>>(64, 0.75f, true) {
        // Because the map uses access order, an insert that brings the size to 201 evicts the
        // entry read least recently.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<String>>?) = size > 200
    }

    fun key(raw: String, ctx: String) = raw + "\u0001" + ctx.takeLast(60)

    /** 查未命中则返回 null（已命中返回长词候选，可能为空）。 */
    fun cached(key: String): List<String>? = synchronized(cache) { cache[key] }

    /** 当前是否值得请求云：开关开 + 配了云地址/密钥 + 不在熔断期 + 真有网。 */
    fun usable(ctx: Context, prefs: Prefs): Boolean {
        if (!prefs.imeCloud || BASE_URL.isBlank()) return false
        if (AnalyzeApi.token(prefs).isBlank()) return false
        if (System.currentTimeMillis() <= failUntil) return false
        return runCatching { Cloud.online(ctx) }.getOrDefault(false)
    }

    /** 异步拉取；done 在后台线程回调，长词候选（可能空）。已缓存或同键在飞时直接返回。 */
    fun request(prefs: Prefs, key: String, syls: List<String>, local: List<String>,
                left: String, done: (List<String>) -> Unit) {
        // Only one key is tracked as in flight, so starting a second key replaces the record of
        // the first.
        if (cached(key) != null || inFlight == key) return
        inFlight = key
        pool.execute {
            val cands = runCatching { post(AnalyzeApi.token(prefs), syls, local, left) }.getOrNull()
            // A null result or a thrown error starts the back-off, and usable() then returns false
            // for 30 seconds.
            if (cands == null) failUntil = System.currentTimeMillis() + 30_000  // 失败→熔断30s
            val out = cands ?: emptyList()
            synchronized(cache) { cache[key] = out }
            inFlight = null
            done(out)
        }
    }

    private fun post(token: String, syls: List<String>, local: List<String>, left: String): List<String>? {
        val conn = (URL("${BASE_URL.trimEnd('/')}/api/ime").openConnection() as HttpURLConnection)
        try {
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.connectTimeout = 1500; conn.readTimeout = 3000
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val body = JSONObject()
                .put("syls", JSONArray(syls))
                .put("local", JSONArray(local.take(3)))
                .put("ctx", left.takeLast(60)).toString().toByteArray(Charsets.UTF_8)
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }
            // A 4xx other than 429 yields an empty list, which is cached without back-off. A 429,
            // a 5xx or any other code yields null and triggers back-off.
            if (conn.responseCode != 200) return if (conn.responseCode in 400..499 && conn.responseCode != 429) emptyList() else null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val arr = JSONObject(text).optJSONArray("cands") ?: return emptyList()
            return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        } finally { conn.disconnect() }
    }
}
