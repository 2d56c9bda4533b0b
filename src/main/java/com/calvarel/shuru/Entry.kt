package com.calvarel.shuru

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 归档里的一条记录：dir 是它的日期文件夹，id 是文件名（<id>.json），音频文件与它同在 dir 下。
 * kind："sent" 是新格式的一次「发出」；"voice" / "typed" 是 0.1.0 旧格式。
 */
class Entry(val dir: File, val id: String) {
    var kind = ""
    var ts = 0L
    var pkg = ""
    var appLabel = ""
    var durMs = 0L
    var recognized = ""
    var committed = ""
    var fieldFinal = ""
    var engine = ""
    var note = ""
    var mic = ""
    var latencyMs = 0L
    var trigger = ""
    var startTs = 0L
    var typed = false
    var audio = ""
    val clips: MutableList<ClipRef> = ArrayList()

    /** 一段保留下来的录音：文件名（dir 下，空 = 没有文件）、时长、引擎、麦克风、文字。 */
    data class ClipRef(val audio: String, val durMs: Long, val engine: String, val mic: String, val text: String)

    /** 日期（文件夹名） */
    val day: String get() = dir.name

    /** 0.1.0 写的旧条目 */
    val isOld: Boolean get() = kind != "sent"

    /** 输入框最终内容里已经找不到这条的文字：发出前改过 */
    fun editedAfter(): Boolean = fieldFinal.isNotEmpty() && !fieldFinal.contains(Archive.text(this))

    fun audioFile(): File? = audio.takeIf { it.isNotEmpty() }?.let { File(dir, it) }?.takeIf { it.isFile }

    /** 这条的全部音频：顶层的在前，再按段 */
    fun audioFiles(): List<File> = listOfNotNull(audioFile()) +
        clips.filter { it.audio.isNotEmpty() }.map { File(dir, it.audio) }.filter { it.isFile }

    fun save() {
        val cs = JSONArray()
        for (c in clips) cs.put(JSONObject().put("audio", c.audio).put("durMs", c.durMs)
            .put("engine", c.engine).put("mic", c.mic).put("text", c.text))
        val o = JSONObject().put("kind", kind).put("ts", ts).put("pkg", pkg).put("appLabel", appLabel)
            .put("durMs", durMs).put("recognized", recognized).put("committed", committed)
            .put("fieldFinal", fieldFinal).put("engine", engine).put("note", note).put("mic", mic)
            .put("latencyMs", latencyMs).put("trigger", trigger).put("startTs", startTs)
            .put("typed", typed).put("audio", audio).put("clips", cs)
        dir.mkdirs()
        File(dir, "$id.json").writeText(o.toString())
    }

    /** 删掉这条的 json 和音频 */
    fun delete() {
        audioFiles().forEach { it.delete() }
        File(dir, "$id.json").delete()
    }

    companion object {
        /** 读一个 <id>.json；不是记录（读不出、不是对象、没有 ts）返回 null */
        fun load(f: File): Entry? {
            val o = runCatching { JSONObject(f.readText()) }.getOrNull() ?: return null
            if (!o.has("ts")) return null
            val e = Entry(f.absoluteFile.parentFile ?: return null, f.name.removeSuffix(".json"))
            e.kind = o.optString("kind"); e.ts = o.optLong("ts"); e.pkg = o.optString("pkg")
            e.appLabel = o.optString("appLabel"); e.durMs = o.optLong("durMs")
            e.recognized = o.optString("recognized"); e.committed = o.optString("committed")
            e.fieldFinal = o.optString("fieldFinal"); e.engine = o.optString("engine")
            e.note = o.optString("note"); e.mic = o.optString("mic"); e.latencyMs = o.optLong("latencyMs")
            e.trigger = o.optString("trigger"); e.startTs = o.optLong("startTs")
            e.typed = o.optBoolean("typed"); e.audio = o.optString("audio")
            val cs = o.optJSONArray("clips") ?: JSONArray()
            for (i in 0 until cs.length()) {
                val c = cs.optJSONObject(i) ?: continue
                e.clips.add(ClipRef(c.optString("audio"), c.optLong("durMs"), c.optString("engine"),
                    c.optString("mic"), c.optString("text")))
            }
            return e
        }
    }
}
