package com.calvarel.shuru

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * 导出记录那段时间的手机使用：App 使用段和解锁时刻，范围从最早一条记录到最晚一条（含）。
 * 构造时不读库；Upload.build 在 IO 上第一次用到时才读。没有记录就没有范围，两样都为空。
 */
class UsageExport(ctx: Context, entries: List<Entry>) {
    private val app = ctx.applicationContext
    private val from = entries.minOfOrNull { it.ts }
    // sessionsBetween / unlocksBetween 的 to 不含，加 1 把最晚一条那一刻算进来
    private val to = (entries.maxOfOrNull { it.ts } ?: 0L) + 1
    private val rows by lazy {
        if (from == null) emptyList<UsageSession>() to emptyList<Long>()
        else UsageStore(app).use { it.sessionsBetween(from, to) to it.unlocksBetween(from, to) }
    }
    val sessions: List<UsageSession> get() = rows.first
    val unlocks: List<Long> get() = rows.second
}

object Upload {

    /**
     * 导出包：transcript.md、README 和 audio/ 都由 Archive.buildZip 写；不带音频时交给它的是去掉音频文件名的副本，
     * 包里就没有 audio/，正文也不引用。再加上 usage.md 使用时间线。文件名取 scope 和导出时间 now。
     */
    fun build(dir: File, entries: List<Entry>, scope: String, now: Long, withAudio: Boolean, usage: UsageExport): File {
        val base = Archive.buildZip(dir, scope, if (withAudio) entries else entries.map { noAudio(it) })
        val out = File(dir, base.nameWithoutExtension + "_" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(Date(now)) + ".zip")
        ZipOutputStream(out.outputStream().buffered()).use { zos ->
            ZipInputStream(base.inputStream().buffered()).use { zis ->
                while (true) {
                    val ze = zis.nextEntry ?: break
                    zos.putNextEntry(ZipEntry(ze.name))
                    zis.copyTo(zos)
                    zos.closeEntry()
                }
            }
            zos.putNextEntry(ZipEntry("usage.md"))
            zos.write(timeline(scope, entries, usage).toByteArray())
            zos.closeEntry()
        }
        base.delete()
        return out
    }

    /** 交给别的 App：系统分享面板，对方凭临时读权限读 content:// 地址 */
    fun share(activity: Activity, file: File) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, ShareProvider.uriFor(activity, file))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(send, "分享 ${file.name}"))
    }

    /**
     * 进入、说、离开按时间排。同一时刻保持加入的顺序：一段的进入、离开在下一段之前（快速切换时先离开再进入），
     * 说的话排在同一时刻的进入、离开之后。还开着的段只有进入。
     */
    private fun lines(entries: List<Entry>, usage: UsageExport): List<UsageLine> =
        (usage.sessions.flatMap { s -> listOfNotNull(UsageLine.Enter(s), if (s.open) null else UsageLine.Leave(s)) } +
            entries.map { UsageLine.Said(it) }).sortedBy { at(it) }

    private fun at(l: UsageLine) = when (l) {
        is UsageLine.Enter -> l.s.start
        is UsageLine.Leave -> l.s.end
        is UsageLine.Said -> l.e.ts
    }

    private fun timeline(scope: String, entries: List<Entry>, usage: UsageExport): String {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val sb = StringBuilder()
        sb.append("# 使用时间线：").append(scope).append("\n\n")
        sb.append("手机上进入、离开了哪个 App，以及其间用输入法发出的话，按时间排；范围从最早一条记录到最晚一条。")
            .append("这段时间解锁 ").append(usage.unlocks.size).append(" 次。\n")
        val ls = lines(entries, usage)
        if (ls.isEmpty()) sb.append("\n（这段时间没有使用记录）\n")
        var lastDay = ""
        for (l in ls) {
            val d = day.format(Date(at(l)))
            if (d != lastDay) { lastDay = d; sb.append("\n## ").append(d).append("\n\n") }
            sb.append("- [").append(Archive.clock(at(l))).append("] ")
            when (l) {
                is UsageLine.Enter -> sb.append("进入 ").append(label(l.s)).append(if (l.s.open) "（还没离开）" else "")
                is UsageLine.Leave -> sb.append("离开 ").append(label(l.s)).append("（停留 ").append(UsageParse.formatDur(l.s.dur)).append("）")
                is UsageLine.Said -> sb.append("说（").append(l.e.appLabel.ifEmpty { l.e.pkg.ifEmpty { "未知 App" } }).append("）：")
                    .append(Archive.text(l.e).replace('\n', ' '))
            }
            sb.append('\n')
        }
        return sb.toString()
    }

    private fun label(s: UsageSession) = s.label.ifEmpty { s.pkg }

    // 不带音频时交给 Archive 的副本：没有音频文件名，各段的时长、引擎、麦克风、文字照旧
    private fun noAudio(e: Entry) = Entry(e.dir, e.id).also { c ->
        c.kind = e.kind; c.ts = e.ts; c.pkg = e.pkg; c.appLabel = e.appLabel; c.durMs = e.durMs
        c.recognized = e.recognized; c.committed = e.committed; c.fieldFinal = e.fieldFinal
        c.engine = e.engine; c.note = e.note; c.mic = e.mic; c.latencyMs = e.latencyMs
        c.trigger = e.trigger; c.startTs = e.startTs; c.typed = e.typed
        c.clips.addAll(e.clips.map { it.copy(audio = "") })
    }
}
