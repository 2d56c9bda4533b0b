/*
 * Stores each sent message as an Entry with an id.json file in a per-day folder under
 * filesDir/archive, and turns entries into Markdown and zip exports. saveSent is the write path.
 * It names the entry from its timestamp, then checks each clip with Survive.kept against the final
 * text. Audio for kept clips is moved in from the pending folder, the rest is deleted, and the
 * entry is saved. days, entries and all read entries back, and entryMarkdown formats one entry for
 * both plainText and buildZip, which group entries under day headings.
 */
package com.calvarel.shuru

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 归档：每次「发出」一条记录（录音 + 元数据），按日期分文件夹。
 * 导出：Markdown 文本（可带音频、可打包 zip）。
 * 文件夹：filesDir/archive/yyyy-MM-dd/  每天一个文件夹。
 */
object Archive {

    /**
     * dayFmt names the day folders and idFmt names entries, so an id is only unique within its
     * day.
     */
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val idFmt = SimpleDateFormat("HHmmss-SSS", Locale.CHINA)
    private val dt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    private val hms = SimpleDateFormat("HH:mm:ss", Locale.CHINA)

    /**
     * mkdirs runs on every access, so the folder is recreated even after deleteAll removed it.
     */
    fun root(ctx: Context): File = File(ctx.applicationContext.filesDir, "archive").apply { mkdirs() }

    /**
     * Returns an unsaved Entry whose id is the time of day to the millisecond plus a kind suffix.
     * A voice entry at 14:03:05.123 gets 140305-123-v. If 140305-123-v.json already exists in that
     * day folder, the id becomes 140305-123-vx, then -vxx, until it is free.
     */
    fun newEntry(ctx: Context, ts: Long, kind: String): Entry {
        val dayStr = dayFmt.format(Date(ts))
        val dir = File(root(ctx), dayStr).apply { mkdirs() }
        var id = idFmt.format(Date(ts)) + (if (kind == "typed") "-t" else if (kind == "sent") "-s" else "-v")
        while (File(dir, "$id.json").exists()) id += "x"
        val e = Entry(dir, id)
        e.kind = kind
        e.ts = ts
        return e
    }

    /** 所有有记录的日期（新→旧） */
    fun days(ctx: Context): List<String> =
        root(ctx).list()?.filter { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }?.sortedDescending() ?: emptyList()

    /**
     * days keeps only names shaped like yyyy-MM-dd, and because they are zero-padded a descending
     * string sort puts the newest first. Files for which Entry.load gives null are dropped. Within
     * a day, entries run oldest first, so all yields the newest day first but each day in
     * ascending time.
     */
    fun entries(ctx: Context, day: String): List<Entry> =
        File(root(ctx), day).listFiles { f -> f.name.endsWith(".json") }
            ?.mapNotNull { Entry.load(it) }?.sortedBy { it.ts } ?: emptyList()

    /** 所有记录，新 → 旧按天再按时间排 */
    fun all(ctx: Context): List<Entry> = days(ctx).flatMap { entries(ctx, it) }

    /**
     * Any exception, such as NameNotFoundException for an unknown package, makes this return the
     * package name itself.
     */
    fun appLabel(ctx: Context, pkg: String): String = runCatching {
        val pm = ctx.packageManager
        // API 33 added the ApplicationInfoFlags overload, and older versions use the int-flags
        // call.
        val ai = if (Build.VERSION.SDK_INT >= 33)
            pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0))
        else @Suppress("DEPRECATION") pm.getApplicationInfo(pkg, 0)
        pm.getApplicationLabel(ai).toString()
    }.getOrDefault(pkg)

    fun clock(ts: Long) = hms.format(Date(ts))
    /**
     * Converts milliseconds to seconds with one decimal, so 1500 becomes 1.5 followed by the
     * seconds suffix.
     */
    fun secs(ms: Long) = String.format("%.1f秒", ms / 1000.0)
    /**
     * Only the engine values cloud and local have labels. Anything else reads as typing when kind
     * is typed, and as unrecognized otherwise.
     */
    fun engineText(e: Entry) = when (e.engine) {
        "cloud" -> "云端识别"
        "local" -> "本机识别"
        else -> if (e.kind == "typed") "打字" else "未识别"
    }

    /** 记录正文：发出哪一版 */
    fun text(e: Entry) = if (e.committed.isNotEmpty()) e.committed else e.recognized
    /** 「判定为发出」的原因（机器字面量 -> 一句人话） */
    fun triggerText(trigger: String) = when (trigger) {
        "chat" -> "聊天页发送"
        "leave" -> "离开输入框"
        "cleared" -> "发出后输入框被清空"
        "sendkey" -> "按键盘发送键"
        else -> trigger
    }

    /** 这条记录的全部录音时长（毫秒） */
    fun clipSecs(e: Entry) = e.clips.sumOf { it.durMs }

    /** 文字是从哪里来的（给 AI 看的来源描述） */
    fun sourceText(e: Entry): String {
        val parts = StringBuilder()
        if (e.clips.isNotEmpty()) {
            // clipSecs sums durMs, so it is in milliseconds and secs converts it. For example, two
            // cloud clips totalling 3400 ms with typed set give 语音 2 段（3.4秒，云端识别） + 打字.
            parts.append("语音 ${e.clips.size} 段（").append(secs(clipSecs(e))).append("，")
            // The all checks run only on a non-empty list. Clips from both engines get the
            // combined label.
            parts.append(when {
                e.clips.all { it.engine == "cloud" } -> "云端识别"
                e.clips.all { it.engine == "local" } -> "本机识别"
                else -> "云端+本机"
            }).append("）")
        }
        if (e.typed) {
            if (parts.isNotEmpty()) parts.append(" + ")
            parts.append("打字")
        }
        // With no clips and no typing, the source is assumed to be paste or other.
        if (parts.isEmpty()) parts.append("粘贴或其他")
        return parts.toString()
    }

    /**
     * 把一条记录写成 Markdown 段落。audioPaths：给出则在正文引用对应音频文件。
     * 标题行约定：以 "## yyyy-MM-dd" 开头的是日期分组；以 "### " 开头的是单条。
     * 新格式单条标题写着「发出」——这一刻认定用户真的把这段文字确认发出去了。
     */
    fun entryMarkdown(e: Entry, audioPaths: List<String>?): String {
        val sb = StringBuilder()
        // The label falls back to the package, then to the unknown-app text.
        val app = e.appLabel.ifEmpty { e.pkg.ifEmpty { "未知 App" } }
        // Old-format entries take their own branch and return early. They show kind, duration,
        // engine and mic, and use text(e) as the body.
        if (e.isOld) {
            // 0.1.0 格式：一句话一条文字，可能含中间稿
            sb.append("### [").append(clock(e.ts)).append("] ")
                .append(if (e.kind == "voice") "语音" else "打字").append("（0.1.0 旧格式，可能含中间稿） · ").append(app)
            // The package is added in parentheses whenever it is non-empty and differs from the
            // stored label.
            if (e.pkg.isNotEmpty() && e.appLabel != e.pkg) sb.append("（").append(e.pkg).append("）")
            if (e.kind == "voice") {
                sb.append(" · ").append(secs(e.durMs)).append(" · ").append(engineText(e))
                if (e.mic.isNotEmpty()) sb.append(" · ").append(e.mic)
            }
            sb.append('\n')
            if (!audioPaths.isNullOrEmpty()) sb.append("- 音频：").append(audioPaths.joinToString("、")).append('\n')
            if (e.note.isNotBlank()) sb.append("- 备注：").append(e.note).append('\n')
            val text = text(e)
            sb.append('\n').append(if (text.isEmpty()) "（没有识别出文字）" else text).append('\n')
            // The final field content is quoted only when it differs from the body. Each of its
            // lines gets "> " so multi-line text stays one blockquote.
            if (e.fieldFinal.isNotEmpty() && e.fieldFinal != text) {
                sb.append("\n- 输入框最终内容")
                    .append(if (e.editedAfter()) "（发出前改过）" else "").append("：\n\n")
                for (fl in e.fieldFinal.lines()) sb.append("> ").append(fl).append('\n')
            }
            return sb.append('\n').toString()
        }
        sb.append("### [").append(clock(e.ts)).append("] 发出 · ").append(app)
        if (e.pkg.isNotEmpty() && e.appLabel != e.pkg) sb.append("（").append(e.pkg).append("）")
        sb.append('\n')
        // 可靠程度提示字段
        sb.append("- 判定：").append(triggerText(e.trigger)).append("\n- 来源：").append(sourceText(e)).append('\n')
        // Only the first clip's microphone is reported.
        if (e.clips.isNotEmpty() && e.clips.first().mic.isNotEmpty())
            sb.append("- 麦克风：").append(e.clips.first().mic).append('\n')
        if (!audioPaths.isNullOrEmpty()) sb.append("- 音频：").append(audioPaths.joinToString("、")).append('\n')
        // Recognized text is listed only when it differs from what was sent, so unedited voice
        // input shows just the body.
        if (e.recognized.isNotEmpty() && e.recognized != e.committed)
            sb.append("- 识别原文：").append(e.recognized).append('\n')

        // New-format bodies use committed directly rather than text(e), so an empty committed
        // gives an empty body.
        sb.append('\n').append(e.committed).append("\n\n")
        return sb.toString()
    }

    /** 纯文本：按日期分块，每块内按时间 */
    fun plainText(entries: List<Entry>): String {
        val sb = StringBuilder()
        var lastDay = ""
        // Entries are re-sorted oldest first whatever order the caller passes. lastDay starts
        // empty, so a day heading is written before the first entry and whenever the day changes.
        for (e in entries.sortedBy { it.ts }) {
            if (e.day != lastDay) {
                lastDay = e.day
                sb.append("## ").append(lastDay).append("\n\n")
            }
            sb.append(entryMarkdown(e, null))
        }
        return sb.toString()
    }

    /**
     * 导出包里的 README：向 AI 说明这批记录的来源、包里的文件和可靠程度。
     */
    private fun readme(title: String, list: List<Entry>): String {
        // Counts and durations cover new-format entries only, and old ones appear just as a count.
        val vs = list.filter { !it.isOld }
        val old = list.size - vs.size
        // Integer division by 1000 drops the fraction: clips summing 125,400 ms give 125 s, shown
        // as 2 分 5 秒.
        val secs = vs.sumOf { clipSecs(it) } / 1000
        val withAudio = vs.count { it.clips.isNotEmpty() }
        return """
# 给 AI 的说明

这是我自己的输入记录：$title。共 ${vs.size} 条我确认发出去的文字（其中带语音的 $withAudio 条，录音合计约 ${secs / 60} 分 ${secs % 60} 秒）${if (old > 0) "，另有 $old 条旧版（0.1.0）记录" else ""}。
来自我手机上的输入法「自己的语音输入」，全部只存在我手机里，导出时打包给你。

文件：
- transcript.md：按日期和时间排序。每条是一次「发出」：标题写着时间和 App；「判定」说明输入法凭什么认为我发出了；「来源」说明这段文字是语音、打字还是粘贴来的。正文就是发出时输入框里的完整文字（我删改后的最终版本）。
- audio/：带语音的那几条的原始录音（M4A，16 kHz 单声道），只保留内容最后确实发出去的语音段，被我删掉的语音不保留。

关于可靠程度（请据此判断）：
- 正文是发出那一刻输入框里的文字，已经包含我自己的修改，不是识别原文。语音识别没有做任何 AI 改写或校对。
- 「云端识别」= 阿里云 qwen3-asr-flash，「本机识别」= 手机离线 SenseVoice，后者错字更多；如果正文里还留着明显的识别错误，说明我没改就发了。
- 录音里可能有我说了但发之前删掉的半句话（录音按整段保留）。
- 「判定」是「离开输入框」的条目可能是没发出去的草稿。
- 标着「0.1.0 旧格式」的条目是旧版本按每句话记的，包含中间稿和被删掉的内容，同一条最终文字可能重复出现几次，请以新格式为准。

请你：
1. 先通读 transcript.md。
2. 遇到明显像识别错误的词，可以按上下文推断，但请标出你推断过的地方，不要悄悄改。
3. 然后按我的要求（复盘、总结、提炼要点、找问题等）来处理。
""".trimIndent() + "\n"
    }

    /** 把指定记录打包成一个 zip（含 transcript.md + audio/），返回文件。 */
    fun buildZip(ctx: Context, title: String, entriesIn: List<Entry>): File =
        buildZip(File(ctx.cacheDir, "exports"), title, entriesIn)

    /**
     * Writes the zip into dir and returns it. An earlier zip with the same sanitized title is
     * overwritten.
     */
    fun buildZip(dir: File, title: String, entriesIn: List<Entry>): File {
        val list = entriesIn.sortedBy { it.ts }
        dir.mkdirs()
        // Before writing, anything in dir last modified more than an hour ago (3,600,000 ms) is
        // deleted recursively, including older exports.
        dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 3600_000) it.deleteRecursively() }
        // Every character other than ASCII letters, digits, CJK ideographs U+4E00 to U+9FA5,
        // underscore and hyphen becomes an underscore, so "a b/c" becomes "a_b_c".
        val name = title.replace(Regex("[^0-9A-Za-z\\u4e00-\\u9fa5_-]"), "_")
        val zip = File(dir, "输入记录_$name.zip")
        // Audio is streamed into the zip during the loop, while the transcript builds in memory
        // and is written after it, followed by the README. use closes the stream even if a copy
        // throws.
        ZipOutputStream(zip.outputStream().buffered()).use { zos ->
            val md = StringBuilder()
            md.append("# 输入记录：").append(title).append("\n\n")
            md.append("导出时间：").append(dt.format(Date())).append("\n\n")
            var lastDay = ""
            for (e in list) {
                if (e.day != lastDay) { lastDay = e.day; md.append("## ").append(lastDay).append("\n\n") }
                val files = e.audioFiles()
                // 音频放 audio/ 下，文件名前加日期避免不同天重名
                val paths = files.map { "audio/${e.day}_${it.name}" }
                md.append(entryMarkdown(e, paths))
                // paths and files share indexes, so each audio file is stored under the exact path
                // its Markdown line cites.
                files.forEachIndexed { i, f ->
                    zos.putNextEntry(ZipEntry(paths[i]))
                    f.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
            }
            zos.putNextEntry(ZipEntry("transcript.md"))
            // toByteArray without arguments encodes as UTF-8.
            zos.write(md.toString().toByteArray())
            zos.closeEntry()
            zos.putNextEntry(ZipEntry("README_给AI.md"))
            zos.write(readme(title, list).toByteArray())
            zos.closeEntry()
        }
        return zip
    }

    // ── 待归档录音 ──

    fun pendingDir(ctx: Context): File =
        File(ctx.applicationContext.filesDir, "pending").apply { mkdirs() }

    /**
     * 发出：把 clips 里文字仍留在最终发出内容中的音频段收进归档，其余删除，写条目。
     * @return 条目 + 被删除段数
     */
    fun saveSent(root: File, pendingDir: File, ts: Long, pkg: String, appLabel: String,
                 final: String, trigger: String,
                 startTs: Long, typed: Boolean, clips: List<Clip>): Pair<Entry, Int> {
        val dayStr = dayFmt.format(Date(ts))
        val dir = File(root, dayStr).apply { mkdirs() }
        // The id follows the same scheme as newEntry but always uses the -s suffix. The entry is
        // written to disk only at the end, by save.
        var id = idFmt.format(Date(ts)) + "-s"
        while (File(dir, "$id.json").exists()) id += "x"
        val e = Entry(dir, id).apply {
            kind = "sent"; this.ts = ts; this.pkg = pkg; this.appLabel = appLabel
            committed = final; this.trigger = trigger
            this.startTs = startTs; this.typed = typed; engine = "sent"
        }
        var deleted = 0
        val kept = ArrayList<String>()
        var n = 0  // 已归档音频段数，用作音频文件名的连续序号
        // Clips are handled in time order, so audio numbering and the joined recognized text
        // follow recording order. Audio is looked up as id.m4a first, then id.wav.
        clips.sortedBy { it.ts }.forEach { c ->
            val audio = File(pendingDir, c.id + ".m4a").let { if (it.isFile) it else File(pendingDir, c.id + ".wav") }
            // A clip that Survive.kept rejects is counted as deleted and its audio removed, even
            // when no audio file exists.
            if (Survive.kept(c.text, final)) {
                kept.add(c.text)
                // A kept clip whose audio is missing still gets a ClipRef with an empty path,
                // keeping its duration, engine, mic and text.
                if (audio.isFile) {
                    val rel = "$id-${++n}.${audio.extension}"
                    val dst = File(dir, rel)
                    // renameTo can fail, for example across filesystems, so the code falls back to
                    // copying and then deleting the pending file.
                    if (!audio.renameTo(dst)) { audio.copyTo(dst, overwrite = true); audio.delete() }
                    e.clips.add(Entry.ClipRef(rel, c.durMs, c.engine, c.mic, c.text))
                } else e.clips.add(Entry.ClipRef("", c.durMs, c.engine, c.mic, c.text))
            } else { deleted++; audio.delete() }
        }
        // The texts are joined with no separator.
        e.recognized = kept.joinToString("")  // 保留下来的句子拼起来
        e.save()
        // The Int is the number of clips that were not kept.
        return e to deleted
    }

    /** 清理 pending 里超过 maxAgeMs 的残留文件 */
    fun purgePending(pendingDir: File, maxAgeMs: Long = 24 * 3600_000L) {
        // The default age is 24 hours (86,400,000 ms). File.delete does not remove non-empty
        // directories, so only files and empty folders are purged.
        pendingDir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > maxAgeMs) it.delete() }
    }

    // ── 清理 ──

    /** 只删旧版条目，新格式原样保留；返回删除条数 */
    fun deleteOld(ctx: Context): Int = all(ctx).filter { it.isOld }.onEach { it.delete() }.size

    /**
     * Removes one day folder with all its entries and audio.
     */
    fun deleteDay(ctx: Context, day: String) { File(root(ctx), day).deleteRecursively() }
    /**
     * Removes the whole archive root, and the next root call recreates it empty.
     */
    fun deleteAll(ctx: Context) { root(ctx).deleteRecursively() }
}
