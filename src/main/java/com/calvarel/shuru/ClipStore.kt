/*
 * Keeps a newest-first list of recent text entries in memory, loaded from a JSON file on
 * construction and rewritten in full after every add, delete or clear. All public methods
 * synchronize on the instance, and list hands out a copy so callers do not see later changes to
 * the live list.
 */
package com.calvarel.shuru

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// "最近输入"先进先出本地环:最多 MAX_ITEMS 条 / 每条 MAX_CHARS 字。
// 去重:新文本若与某条完全相同,顶替同值旧条(该条移到最新),避免重复。
// 持久化为单个 JSON 文件(先写 tmp 再 rename)。
class ClipStore(private val file: File) {

    companion object {
        const val MAX_ITEMS = 300
        const val MAX_CHARS = 20_000   // 超出截断,不拒绝
    }

    data class Item(val id: Long, val text: String, val ts: Long)

    private val items = ArrayList<Item>()

    init { load() }

    private fun load() {
        items.clear()
        if (!file.isFile) return
        try {
            val arr = JSONArray(file.readText())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                items.add(Item(o.getLong("id"), o.getString("text"), o.getLong("ts")))
            }
        } catch (_: Throwable) {
            // 文件损坏时忽略,保留已读出的条目
        }
    }

    private fun save() {
        val arr = JSONArray()
        for (it in items) arr.put(JSONObject().put("id", it.id).put("text", it.text).put("ts", it.ts))
        // The tmp file sits next to the target so the rename stays within one directory.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(file)   // 替换正式文件:半写不会成正式文件
    }

    // 按时间倒序(最新在前)
    @Synchronized fun list(): List<Item> = ArrayList(items)

    // 入环:空白跳过;先按文本去重(删同值旧条),再置顶,再按 FIFO 上限截断,落盘。
    // now 可由调用方传入。返回是否真的入环(空白返回 false)。
    @Synchronized fun add(textIn: String, now: Long = System.currentTimeMillis()): Boolean {
        // Truncation happens before the blank check and dedup, so a long text is compared by its
        // first MAX_CHARS characters.
        val t = textIn.take(MAX_CHARS)
        if (t.isBlank()) return false
        items.removeAll { it.text == t }
        // 同 id 碰撞(同毫秒连入)靠递增避免,保持 id 唯一
        var id = now
        // For example, now=1000 with an item already at id 1000 gives id 1001, while ts stays
        // 1000.
        while (items.any { it.id == id }) id += 1
        items.add(0, Item(id, t, now))
        while (items.size > MAX_ITEMS) items.removeAt(items.size - 1)
        save()
        return true
    }

    // 删选中条:返回实际删除数(按 id)
    @Synchronized fun delete(ids: Set<Long>): Int {
        val before = items.size
        items.removeAll { it.id in ids }
        save()
        return before - items.size
    }

    @Synchronized fun clear() { items.clear(); save() }
}
