/*
 * Imports voice-history entries from the sibling friend package on the same device into this app's
 * Archive, which keeps entries in yyyy-MM-dd bucket directories. importFromFriend first moves
 * entries that sit in non-date directories into date buckets. It then checks the package and
 * installation, and queries the friend provider. Each row's json and audio are staged under
 * cacheDir/friend-import, merged by a ts+text+pkg key, and the staging directory is deleted
 * afterwards. Any write that adds entries ends with PinyinWarm.invalidate().
 */
package com.calvarel.shuru

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 把同一部手机上"朋友版"的语音历史导入到自己的 Archive。
 *
 * 通过 ContentResolver 读朋友版的 provider，把条目列表和音频文件读出来，
 * 再用自己这边的保存逻辑落地。读不到权限时会抛 SecurityException，由调用方转成提示。
 */
object FriendImport {

    const val FRIEND_PKG = "com.calvarel.shuru.friend"
    const val AUTHORITY = "$FRIEND_PKG.archive"
    const val PERMISSION = "com.calvarel.shuru.permission.READ_FRIEND_ARCHIVE"
    val ENTRIES_URI: Uri = Uri.parse("content://$AUTHORITY/entries")

    const val MSG_SELF = "这一版就是朋友版。请打开个人版，在设置或记录页点「从朋友版导入」。"
    const val MSG_NOT_INSTALLED = "还没有安装朋友版。请先在同一部手机上安装「自己的语音输入（朋友）」测试包，再回来导入。"
    const val MSG_NO_PERMISSION = "没有权限读取朋友版。请确认两个安装包都是这次的测试包，并且签名相同。"
    const val MSG_NO_PROVIDER = "当前朋友版还不能提供数据。请把朋友版也更新到这个测试包后再试。"
    const val MSG_FAILED = "读取朋友版时出错，请稍后重试。"
    const val MSG_EMPTY = "朋友版里没有可以导入的记录。"

    /**
     * SimpleDateFormat uses the default time zone, so the bucket for a given ts depends on the
     * device's zone; the locale only fixes the digits and symbols.
     */
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    data class Result(
            val imported: Int = 0,
            val skipped: Int = 0,
            val error: String? = null,
            /** 迁回正确日期分桶的记录数，不影响 ok。 */
            val repaired: Int = 0) {
        val ok: Boolean get() = error == null
        fun message(): String {
            val head = if (error == null) "已导入 $imported 条，跳过重复 $skipped 条。" else error
            // 修复计数单独一段，不管主流程成败都要说一声
            val tail = if (repaired > 0) "已把之前放错位置的 $repaired 条归到正确日期，可在记录页查看。" else ""
            // Blank parts are dropped. For example, imported 3, skipped 1 and repaired 2 gives two
            // lines, while repaired 0 gives only the head.
            return listOf(head, tail).filter(String::isNotEmpty).joinToString("\n")
        }

        /** 只要主流程成功、或者修复了一些老数据，都可以去看一眼记录。 */
        fun canOpenHistory(): Boolean = ok || repaired > 0
    }

    /** 本机是否装了朋友版。 */
    fun friendInstalled(ctx: Context): Boolean = try {
        // API 33 and later need the PackageInfoFlags overload. A missing package makes
        // getPackageInfo throw, which lands in the catch as false.
        if (Build.VERSION.SDK_INT >= 33)
            ctx.packageManager.getPackageInfo(
                    FRIEND_PKG, PackageManager.PackageInfoFlags.of(0))
        else @Suppress("DEPRECATION") ctx.packageManager.getPackageInfo(FRIEND_PKG, 0)
        true
    } catch (_: Throwable) {
        false
    }

    /** name 是不是一个 yyyy-MM-dd 形式的日期分桶目录名。 */
    fun isDateDir(name: String): Boolean = name.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))

    /**
     * 目标日期分桶：优先用条目自己的 ts 算出本地日期；ts 缺失时用 [providerDay]
     * （provider 读出来的原始分桶目录），它不是日期就试 src.day，都不行才用固定兜底。
     */
    internal fun destDay(src: Entry, providerDay: String? = null): String = when {
        // ts wins even when providerDay is given. With ts 0, a providerDay such as "misc" fails
        // the pattern, so src.day is tried next. The last fallback is the epoch day in local time.
        src.ts > 0L -> dayFmt.format(Date(src.ts))
        providerDay != null && isDateDir(providerDay) -> providerDay
        isDateDir(src.day) -> src.day
        else -> dayFmt.format(Date(0L))
    }

    /**
     * 把 Archive.root 下非日期目录里的条目迁到正确日期分桶。去重键已存在的条目直接删掉，
     * 否则走 [copyEntry] 复制到正确日期后再删掉原条目。目录里不再有 json 时整个删除。
     * 返回迁移的条数。
     */
    fun migrateMisplaced(ctx: Context): Int {
        val root = Archive.root(ctx)
        // A null listing or no non-date directories means nothing to repair.
        val dirs = root.listFiles()?.filter { it.isDirectory && !isDateDir(it.name) } ?: return 0
        if (dirs.isEmpty()) return 0
        // 已有记录的去重键索引，口径同 mergeFromEntries。
        val seen = Archive.all(ctx).map { dedupeKey(it) }.toMutableSet()
        var migrated = 0
        for (dir in dirs) {
            for (f in dir.listFiles { file -> file.isFile && file.name.endsWith(".json") } ?: emptyArray()) {
                val e = Entry.load(f) ?: continue
                if (dedupeKey(e) in seen) {
                    // 已有同一条，错位这份就删掉。
                    e.delete()
                    continue
                }
                // If the copy fails, the original stays, and its json keeps the directory from
                // being deleted below.
                val e2 = copyEntry(ctx, e) ?: continue
                seen.add(dedupeKey(e2))
                e.delete()
                migrated++
            }
            // 错位目录里没有条目了就删掉目录本身。
            if (dir.exists() && (dir.listFiles { file -> file.isFile && file.name.endsWith(".json") }
                            ?.isEmpty() != false)) dir.deleteRecursively()
        }
        if (migrated > 0) PinyinWarm.invalidate()
        return migrated
    }

    /** 条目去重键：ts + 文本 + 包名。 */
    fun dedupeKey(e: Entry): String = "${e.ts}\t${Archive.text(e)}\t${e.pkg}"

    fun importFromFriend(ctx: Context): Result {
        val appCtx = ctx.applicationContext
        // 先把错存在非日期分桶里的老数据搬回正确日期，后面导入出错也不影响这部分。
        val repaired = migrateMisplaced(appCtx)
        fun withRepaired(r: Result): Result = if (repaired != 0) r.copy(repaired = repaired) else r
        if (appCtx.packageName == FRIEND_PKG) return withRepaired(
                Result(error = MSG_SELF))
        if (!friendInstalled(appCtx)) return withRepaired(Result(
                error = MSG_NOT_INSTALLED)
        )
        // readFriendEntries throws IllegalArgumentException when the query returns null, so both
        // that case and an unknown authority map to MSG_NO_PROVIDER.
        val entries = try {
            readFriendEntries(appCtx)
        } catch (_: SecurityException) {
            return withRepaired(Result(
                    error = MSG_NO_PERMISSION)
            )
        } catch (_: IllegalArgumentException) {
            return withRepaired(Result(
                    error = MSG_NO_PROVIDER)
            )
        } catch (e: Exception) {
            // Rows staged before the failure are not left in the cache.
            File(appCtx.cacheDir, "friend-import").deleteRecursively()
            // Other exceptions are sorted by their message text. Anything mentioning a provider or
            // authority is still treated as a missing provider, and the rest show the exception's
            // class name.
            val msg = e.message.orEmpty()
            if (msg.contains("provider", ignoreCase = true) ||
                    msg.contains("authority", ignoreCase = true)) {
                return withRepaired(Result(
                        error = MSG_NO_PROVIDER)
                )
            }
            return withRepaired(Result(error = "$MSG_FAILED（${e.javaClass.simpleName}）"))
        }
        // Cleanup must wait until the merge is done, because copyEntry reads the audio from the
        // staged files.
        try {
            if (entries.isEmpty()) return withRepaired(Result(error = MSG_EMPTY))
            return withRepaired(mergeFromEntries(appCtx, entries.map { it.entry }))
        } finally {
            // 不留朋友版数据在自己的 cacheDir。
            File(appCtx.cacheDir, "friend-import").deleteRecursively()
        }
    }

    /**
     * Wraps an Entry loaded from the staging directory, so callers know it points into cacheDir.
     */
    private class Staged(val entry: Entry)

    /** 把一组记录合进自己的本地归档：
     *  按 ts+text+pkg 去重，已有的跳过（skipped+1），没有的把文件复制过来（imported+1）。 */
    fun mergeFromEntries(ctx: Context, incoming: List<Entry>): Result {
        val existing = Archive.all(ctx)
        val keys = existing.mapTo(mutableSetOf(), ::dedupeKey)
        var imported = 0
        var skipped = 0
        /**
         * Duplicates inside incoming are caught too: the key of each copied entry is added, so a
         * second identical row counts as skipped.
         */
        incoming.forEach { staged ->
            if (dedupeKey(staged) in keys) {
                skipped++
            } else {
                // A failed copy counts as neither imported nor skipped.
                val copied = copyEntry(ctx, staged) ?: return@forEach
                keys.add(dedupeKey(copied))
                imported++
            }
        }
        if (imported > 0) PinyinWarm.invalidate()
        return Result(imported = imported, skipped = skipped)
    }

    /**
     * 用 ContentProvider.query 读朋友版的条目列表，每一行把 json 和所有音频文件拷到临时目录，
     * 再据此 Entry.load 出 Entry 对象给后面去重 / 复制逻辑用。
     */
    private fun readFriendEntries(ctx: Context): List<Staged> {
        val cr = ctx.contentResolver
        val out = mutableListOf<Staged>()
        val stageRoot = File(ctx.cacheDir, "friend-import")
        // The provider must expose the id, day and json columns; rows where any of them is null
        // are skipped.
        cr.query(ENTRIES_URI, arrayOf("id", "day", "json"), null, null, null)?.use { c ->
            val iId = c.getColumnIndex("id")
            val iDay = c.getColumnIndex("day")
            val iJson = c.getColumnIndex("json")
            while (c.moveToNext()) {
                val id = c.getString(iId) ?: continue
                val day = c.getString(iDay) ?: continue
                val json = c.getString(iJson) ?: continue
                val tmpDir = File(stageRoot, day)
                // A day that resolves outside the staging root, or to the root itself, such as
                // "..", skips the row.
                if (!isInside(stageRoot, tmpDir)) continue
                tmpDir.mkdirs()
                // 落地成文件再用 Entry.load，复用 Entry 的加载逻辑。
                val tmpJson = File(tmpDir, "$id.json")
                // The same containment check applies to the id, so a row cannot write its json
                // outside its day directory.
                if (!isInside(tmpDir, tmpJson)) continue
                tmpJson.writeText(json)
                val entry = Entry.load(tmpJson) ?: continue
                // 每个非空音频名拉一份到临时目录，merge 阶段在 copyEntry 里会被拷到自己的 Archive。
                audioNames(entry).forEach { name ->
                    val target = File(tmpDir, name)
                    if (!isInside(tmpDir, target)) return@forEach
                    val uri = fileUri(day, name)
                    // A failed or null audio stream is ignored. The entry is still staged, and
                    // copyAudio later records "" for the missing file.
                    runCatching {
                        cr.openInputStream(uri)?.use { input ->
                            FileOutputStream(target).use { output -> input.copyTo(output) }
                        }
                    }
                }
                out += Staged(entry)
            }
        } ?: throw IllegalArgumentException("no provider")
        return out
    }

    /** f 规范化后是否落在 base 目录之内。 */
    private fun isInside(base: File, f: File): Boolean {
        val b = base.canonicalFile.path
        val t = f.canonicalFile.path
        // Canonical paths resolve ".." and symlinks. Appending the separator keeps /a/bc from
        // passing as inside /a/b and excludes base itself.
        return t.startsWith(b + File.separator)
    }

    fun fileUri(day: String, name: String): Uri =
            Uri.parse("content://$AUTHORITY/file").buildUpon().appendPath(day).appendPath(name).build()

    private fun audioNames(e: Entry): List<String> {
        // Empty names are dropped and duplicate names are fetched only once.
        val tops = listOf(e.audio).filter { it.isNotEmpty() }
        val clips = e.clips.map { it.audio }.filter { it.isNotEmpty() }
        return (tops + clips).distinct()
    }

    /** 把朋友版的一条 Entry 拷贝到自己 Archive 下对应日期分桶，保存后返回新 Entry。 */
    internal fun copyEntry(ctx: Context, src: Entry, providerDay: String? = null): Entry? {
        // No caller in this object passes providerDay, so the day comes from ts or src.day.
        val dayStr = destDay(src, providerDay)
        val destDir = File(Archive.root(ctx), dayStr).apply { mkdirs() }
        // 目标目录里已有同名 id 时在后面补 x，避免覆盖。
        var newId = src.id
        if (!isInside(destDir, File(destDir, "$newId.json"))) return null
        // The id is suffixed until it is free: "abc" becomes "abcx", then "abcxx".
        while (File(destDir, "$newId.json").exists()) newId += "x"
        val out = Entry(destDir, newId)
        out.kind = src.kind
        out.ts = src.ts
        out.pkg = src.pkg
        out.appLabel = src.appLabel
        out.durMs = src.durMs
        out.recognized = src.recognized
        out.committed = src.committed
        out.fieldFinal = src.fieldFinal
        out.engine = src.engine
        out.note = src.note
        out.mic = src.mic
        out.latencyMs = src.latencyMs
        out.trigger = src.trigger
        out.startTs = src.startTs
        out.typed = src.typed
        // 顶层音频和分段音频走同一路：源文件缺失就不复制。
        out.audio = copyAudio(src.audioFile(), destDir, newId, out.audio)
        src.clips.forEachIndexed { i, c ->
            val srcFile = if (c.audio.isNotEmpty())
                // A clip's source must be an existing file inside src.dir; otherwise its name
                // becomes "".
                File(src.dir, c.audio).takeIf { it.isFile && isInside(src.dir, it) } else null
            val name = copyAudio(srcFile, destDir, "$newId-c$i", c.audio)
            // Clip order is kept, and each clip's new file stem carries its index, for example
            // id-c0 and id-c1.
            out.clips.add(Entry.ClipRef(name, c.durMs, c.engine, c.mic, c.text))
        }
        // The new Entry is written to disk only after all its audio files are in place.
        out.save()
        return out
    }

    /** 把 src 复制进 destDir，避免同名覆盖，返回落地的文件名。源缺失返回 "" */
    private fun copyAudio(src: File?, destDir: File, stem: String, originalName: String): String {
        if (src == null || !src.isFile) return ""
        // A source without an extension is stored as .m4a.
        val ext = src.extension.ifEmpty { "m4a" }
        var name = originalName
        // The original name is kept only if it is non-empty, stays inside destDir and is free.
        // Otherwise stem.ext is used, then stem-1.ext, stem-2.ext and so on until a free name is
        // found.
        if (name.isEmpty() || !isInside(destDir, File(destDir, name)) ||
                File(destDir, name).exists()) name = "$stem.$ext"
        var k = 0
        while (File(destDir, name).exists()) name = "$stem-${++k}.$ext"
        src.copyTo(File(destDir, name))
        return name
    }
}
