// Stand-in for the cloud service's model endpoints, used by the start and the tests only:
// /api/analyze writes an "analysis" from the posted summary (the figures it was sent, in words),
// /api/ime answers long-word candidates built from the posted syllables and local candidates.
// Both want a bearer token (any non-blank one) and answer 401 without it, as the real service does.
package com.calvarel.shuru.stub

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject

fun CloudServer.installAnalyzeRoutes() {
    route("/api/analyze") { ex ->
        if (!authorized(ex)) return@route unauthorized(ex)
        val s = JSONObject(CloudServer.body(ex))
        val days = s.optInt("days")
        val sb = StringBuilder()
        sb.append(if (days <= 1) "今天" else "近 $days 天").append("解锁 ").append(s.optInt("unlocks"))
            .append(" 次，有效用机 ").append(s.optLong("activeSec") / 60).append(" 分钟。")
        s.optJSONArray("topApps")?.optJSONObject(0)?.let {
            sb.append("用得最多的是").append(it.optString("label")).append("（").append(it.optLong("sec") / 60).append(" 分钟）。")
        }
        val wx = s.optJSONObject("wechat")
        if (wx != null && wx.optInt("count") > 0)
            sb.append("微信打开 ").append(wx.optInt("count")).append(" 次，合计 ").append(wx.optLong("sec") / 60).append(" 分钟。")
        s.optJSONArray("hookHours")?.optJSONObject(0)?.let {
            sb.append("最容易分心的是 ").append(it.optInt("hour")).append(" 点。")
        }
        val near = s.optJSONArray("speech")?.let { a -> (0 until a.length()).count { a.optJSONObject(it).optBoolean("nearWechat") } } ?: 0
        sb.append("输入法里说了 ").append(s.optInt("speechCount")).append(" 句话，其中 ").append(near).append(" 句在微信前后。")
        CloudServer.json(ex, 200, JSONObject().put("ok", true).put("model", "stub-analyze")
            .put("analysis", sb.toString()).put("error", "").toString())
    }
    route("/api/ime") { ex ->
        if (!authorized(ex)) return@route unauthorized(ex)
        val o = JSONObject(CloudServer.body(ex))
        val n = o.optJSONArray("syls")?.length() ?: 0
        val local = o.optJSONArray("local") ?: JSONArray()
        // Local candidates joined in order while they fit, a word only when they cover every syllable.
        val word = StringBuilder()
        for (i in 0 until local.length()) {
            val w = local.optString(i)
            if (word.length + w.length <= n) word.append(w)
        }
        val cands = if (n > 1 && word.length == n) listOf(word.toString()) else emptyList()
        CloudServer.json(ex, 200, JSONObject().put("cands", JSONArray(cands)).toString())
    }
}

private fun authorized(ex: HttpExchange): Boolean {
    val h = ex.requestHeaders.getFirst("Authorization") ?: return false
    return h.startsWith("Bearer ") && h.removePrefix("Bearer ").isNotBlank()
}

private fun unauthorized(ex: HttpExchange) =
    CloudServer.json(ex, 401, JSONObject().put("ok", false).put("error", "未授权").toString())
