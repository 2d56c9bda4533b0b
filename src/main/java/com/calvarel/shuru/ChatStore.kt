/*
 * Persists chat messages as one JSON array file in the app's files directory. load parses it and
 * save rewrites it through a .tmp file. merge and upsert each load, change, sort by ts and save
 * inside one @Synchronized section on the object, so concurrent read-modify-write cycles do not
 * interleave. Their nested load and save calls re-enter the same monitor.
 */
package com.calvarel.shuru

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

data class ChatMsg(
    val id: String,          // 去重键
    val ts: Long,            // 排序键
    val time: String,        // 显示用时间
    val from: String,
    val text: String,
    val replyTo: String = "",// 引用的消息 id,空串表示无
    val pending: Boolean = false, // 已发出但尚未确认
    val failed: String = ""  // 非空 = 失败原因
)

object ChatStore {
    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, "chat.json")

    @Synchronized
    fun load(ctx: Context): MutableList<ChatMsg> {
        val f = file(ctx)
        // A missing file, or any parse failure below, yields an empty list, and the next merge or
        // upsert then saves over the file.
        if (!f.isFile) return mutableListOf()
        return try {
            val arr = JSONArray(f.readText())
            val out = ArrayList<ChatMsg>(arr.length())
            for (i in 0 until arr.length()) {
                val j = arr.getJSONObject(i)
                out.add(fromJson(j))
            }
            out
        } catch (_: Throwable) {
            mutableListOf()
        }
    }

    @Synchronized
    fun save(ctx: Context, list: List<ChatMsg>) {
        val arr = JSONArray()
        for (m in list) arr.put(toJson(m))
        val tmp = File(file(ctx).absolutePath + ".tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(file(ctx))
    }

    // 合并一批新消息,按 id 去重 + ts 排序,立刻落盘。
    // 同 id 以 incoming 为准;既有的 pending 或失败消息仅在 incoming 中没有同 id 时保留。
    @Synchronized
    fun merge(ctx: Context, incoming: List<ChatMsg>): MutableList<ChatMsg> {
        val existing = load(ctx)
        val byId = LinkedHashMap<String, ChatMsg>()
        // Order matters: confirmed entries go in first, incoming replaces any same id, then
        // leftover pending ones return only if incoming lacks their id. For example, an existing
        // pending a plus an incoming a keeps incoming's a.
        for (m in existing) if (!m.pending) byId[m.id] = m
        for (m in incoming) byId[m.id] = m
        for (m in existing) {
            if ((m.pending || m.failed.isNotEmpty()) && !byId.containsKey(m.id)) byId[m.id] = m
        }
        // sortedBy is stable, so messages with equal ts keep their insertion order from byId.
        val merged = ArrayList(byId.values).sortedBy { it.ts }.toMutableList()
        save(ctx, merged)
        return merged
    }

    // 写入单条消息:移除同 id 及 replaceId 对应的旧条,追加后按 ts 排序落盘。
    @Synchronized
    fun upsert(ctx: Context, msg: ChatMsg, replaceId: String? = null): List<ChatMsg> {
        val list = load(ctx)
        // A null replaceId matches no id, so then only the old msg.id entry is removed.
        list.removeAll { it.id == msg.id || it.id == replaceId }
        list.add(msg)
        val sorted = list.sortedBy { it.ts }
        save(ctx, sorted)
        return sorted
    }

    fun toJson(m: ChatMsg): JSONObject = JSONObject()
        .put("id", m.id).put("ts", m.ts).put("time", m.time).put("from", m.from)
        .put("text", m.text).put("reply_to", m.replyTo)
        .put("pending", m.pending).put("failed", m.failed)

    fun fromJson(j: JSONObject) = ChatMsg(
        id = j.optString("id"),
        ts = j.optLong("ts"),
        time = j.optString("time"),
        from = j.optString("from"),
        text = j.optString("text"),
        replyTo = j.optString("reply_to"),
        pending = j.optBoolean("pending"),
        failed = j.optString("failed"),
    )
}
