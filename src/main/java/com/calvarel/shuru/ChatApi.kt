/*
 * Supplies the bearer token, turns server message JSON into ChatMsg, and runs HTTP requests that
 * return a status code plus an optional JSON body. The token comes from the device setting in
 * Prefs when it is non-blank, and otherwise from a constant embedded here. send and messages do no
 * network work and always report failure. Other helpers strip stale wake-failure receipts from
 * messages and create local message ids.
 */
package com.calvarel.shuru

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object ChatApi {
    private const val UA = "Mozilla/5.0 (Linux; Android 14; vivo X100 Pro) AppleWebKit/537.36 ZijideShuru/0.1.9"

    fun hasBuiltInToken(): Boolean = builtIn().isNotEmpty()
    /**
     * A blank device token falls back to the built-in one, so a whitespace-only preference counts
     * as unset.
     */
    fun token(prefs: Prefs): String = prefs.deviceToken.takeIf { it.isNotBlank() } ?: builtIn()
    /**
     * Decodes the Base64 constant as UTF-8 and trims it; any decoding failure yields an empty
     * string, which makes hasBuiltInToken return false.
     */
    private fun builtIn(): String = runCatching {
        val raw = "OTY0MTg0NzcxYzAxOTFhNjI1MmE5MjljZWMzN2Y4YWNmYmY4Y2JlMzViOTM0ZTg1YzgyZDcyYWFmYzlhOTAwNQ=="
        if (raw.isBlank()) "" else String(Base64.decode(raw, Base64.NO_WRAP), Charsets.UTF_8).trim()
    }.getOrDefault("")

    data class SendResult(val msg: ChatMsg?, val delivered: Boolean, val saved: Boolean, val error: String)
    /** 此版本不含聊天，直接返回未送达。 */
    fun send(prefs: Prefs, text: String): SendResult =
        SendResult(null, false, false, "此版本没有聊天")

    /** 此版本不含聊天，总是抛出 IOException。 */
    @Throws(IOException::class)
    fun messages(prefs: Prefs, since: String?): List<ChatMsg> {
        throw IOException("此版本没有聊天")
    }

    fun parseMsg(j: JSONObject?): ChatMsg? {
        j ?: return null
        val id = j.optString("id"); val txt = j.optString("text")
        // id 缺失丢弃；text 为空且字段本身不存在时丢弃，字段存在的空串保留
        if (id.isEmpty() || (txt.isEmpty() && !j.has("text"))) return null
        val time = j.optString("time")
        // A non-null numeric ts wins; otherwise time is parsed as an ISO-8601 instant
        // (1970-01-01T00:00:01Z gives 1000); an unparseable or missing time gives 0.
        val ts = when {
            j.has("ts") && !j.isNull("ts") -> j.optLong("ts")
            time.isNotEmpty() -> runCatching { Instant.parse(j.optString("time")).toEpochMilli() }.getOrDefault(0L)
            else -> 0L
        }
        if (id.isEmpty()) return null
        return ChatMsg(id, ts, time, j.optString("from"), txt, j.optString("reply_to"))
    }

    private data class Raw(val code: Int, val json: JSONObject?)
    private fun post(url: String, token: String, body: String) = request(url, "POST", token, body)
    private fun get(url: String, token: String) = request(url, "GET", token, null)

    /**
     * Any IOException from connecting, writing or reading is rethrown as one of two short
     * messages, dropping the original cause, and the connection is disconnected on every path.
     */
    private fun request(url: String, method: String, token: String, body: String?): Raw {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 8000
                readTimeout = 20000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept", "application/json")
                if (body != null) {
                    val bytes = body.toByteArray(Charsets.UTF_8)
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The fixed length is the UTF-8 byte count, not the character count, so
                    // multi-byte text gets the right Content-Length.
                    setFixedLengthStreamingMode(bytes.size)
                    outputStream.use { it.write(bytes) }
                }
            }
            val code = conn.responseCode
            // Status 400 and above reads the error stream, which may be null; a missing or
            // non-JSON body gives a Raw with null json instead of an exception.
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return Raw(code, runCatching { JSONObject(text) }.getOrNull())
        } catch (e: IOException) {
            throw if (e is SocketTimeoutException) IOException("网络超时") else IOException("网络不通")
        } finally {
            conn.disconnect()
        }
    }

    /** 旧版叫醒失败留下的回执文案，显示层把它藏掉。 */
    fun isStaleWakeWarning(s: String): Boolean {
        if (s.isBlank()) return false
        return s.contains("ROUTINE_SECRET") || s.contains("WAKE_FORWARD_TOKEN") ||
            s.contains("未能叫醒") || s.contains("还没能叫醒") || s.contains("叫醒大猪失败")
    }

    /** 把列表里旧的叫醒失败回执剥掉。 */
    fun clearStaleWakeWarnings(list: List<ChatMsg>): List<ChatMsg> = list.map {
        // Only messages from rong are changed, and only their failed text is cleared; the other
        // fields and the list order stay as they are.
        if (it.from == "rong" && isStaleWakeWarning(it.failed)) it.copy(failed = "") else it
    }

    fun newLocalId(): String = "local-" + UUID.randomUUID()
}
