/*
 * Keeps one in-process term table built from three layers: a bundled seed asset, an optional
 * downloaded remote file and locally learned entries, merged in that order. The first table() call
 * loads from disk and caches the result under a single lock. learn, rebuildFromArchive and
 * installRemote each replace the cache and rewrite local.json with the whole merged table.
 * invalidate drops the cache so the next call reloads.
 */
package com.calvarel.shuru

import android.content.Context
import org.json.JSONException
import java.io.File

/**
 * 术语表存储：种子（assets）+ 远端 + 本地学习。
 *
 * 本地学习由归档条目（recognized → committed，committed 为空时取 fieldFinal）派生，
 * 落盘到 local.json 供快速加载。
 *
 * 进程内单例缓存；改词表后调 [invalidate] 让下次重新加载。
 */
object LexiconStore {

    private const val SEED_ASSET = "lexicon-seed.json"
    private const val LOCAL_FILE = "local.json"
    private const val REMOTE_FILE = "remote.json"

    /**
     * Null means not yet loaded; every read and write happens inside synchronized(lock).
     */
    @Volatile private var cached: Lexicon.Table? = null
    private val lock = Any()

    /**
     * Creates the lexicon directory on every call, so writes below never fail for lack of it.
     */
    private fun dir(ctx: Context): File = File(ctx.applicationContext.filesDir, "lexicon").apply { mkdirs() }

    /**
     * The first call may read files and replay the whole archive, so it can be slow.
     */
    fun table(ctx: Context): Lexicon.Table = synchronized(lock) { cached ?: load(ctx).also { cached = it } }

    /** 应用词表修正。 */
    fun apply(ctx: Context, text: String): String = Lexicon.polish(text, table(ctx))

    /** 云端识别用的 context：由手写补充与词表生成（见 [Lexicon.cloudContext]）。 */
    fun cloudContext(ctx: Context, manual: String): String = Lexicon.cloudContext(manual, table(ctx))

    /** 状态行。 */
    fun status(ctx: Context): String {
        val t = table(ctx)
        // An empty remoteVersion means no remote list is installed, and the label shows the local
        // source instead.
        val origin = t.remoteVersion.ifEmpty { "本机" }
        return "已学会 ${t.terms.size} 个常用词、${t.corrections.size} 条纠错（$origin）"
    }

    /** 学习本次"识别→确认"的差异并落盘。 */
    @Throws(JSONException::class)
    fun learn(ctx: Context, recognized: String, committed: String) {
        synchronized(lock) {
            // Uses the cached table if present; otherwise loads it from disk first, so learning
            // never starts from an empty table.
            val current = cached ?: load(ctx)
            val r = Lexicon.learn(recognized, committed, current, false)
            cached = r.table
            File(dir(ctx), LOCAL_FILE).writeText(Lexicon.toJson(r.table))
        }
    }

    /** 从 seed 重建词表：先导入 seed，再远端，再逐条学习归档。 */
    @Throws(JSONException::class)
    fun rebuildFromArchive(ctx: Context) {
        synchronized(lock) {
            // The seed is merged into an empty Table. Unlike load, the remote parse here is not
            // wrapped in runCatching, so a throw leaves both the cache and local.json unchanged.
            var t = Lexicon.mergeRemote(Lexicon.Table(), seed(ctx))
            File(dir(ctx), REMOTE_FILE).takeIf { it.isFile }?.readText()
                ?.let { Lexicon.fromJson(it, asRemote = true) }?.let { t = Lexicon.mergeRemote(t, it) }
            for (e in Archive.all(ctx)) {
                // An empty committed text falls back to fieldFinal. Entries that are still blank
                // after that are skipped.
                val committed = e.committed.ifEmpty { e.fieldFinal }
                if (committed.isBlank()) continue
                t = Lexicon.learn(e.recognized, committed, t, false).table
            }
            cached = t
            File(dir(ctx), LOCAL_FILE).writeText(Lexicon.toJson(t))
        }
    }

    /** 拉取远端术语表后调用：覆盖缓存。 */
    @Throws(JSONException::class)
    fun installRemote(ctx: Context, json: String, version: String) {
        synchronized(lock) {
            val remote = Lexicon.fromJson(json, asRemote = true)
            // local.json holds the previous remote too; it is taken out below so dropped remote entries go.
            val old = File(dir(ctx), REMOTE_FILE).takeIf { it.isFile }?.readText()?.let { runCatching { Lexicon.fromJson(it, asRemote = true) }.getOrNull() }
            // remote.json is overwritten before local.json is read. If a later step throws, the
            // new remote file is kept but the cache is not updated.
            File(dir(ctx), REMOTE_FILE).writeText(json)
            if (version.isNotEmpty()) remote.remoteVersion = version
            val local = File(dir(ctx), LOCAL_FILE).takeIf { it.isFile }?.readText()?.let { Lexicon.fromJson(it) } ?: Lexicon.Table()
            // Corrections are removed only when both key and value match the old remote. For
            // example, if old remote had A→B but the user learned A→C locally, A→C survives.
            old?.let { o -> local.terms.removeAll(o.terms); o.corrections.forEach { (k, v) -> local.corrections.remove(k, v) } }
            // 叠加顺序：种子 → 远端 → 本地学习。
            val seed = seed(ctx)
            val merged = Lexicon.mergeRemote(Lexicon.mergeRemote(seed, remote), local)
            // Falls back to the version argument when neither the JSON nor the argument set one.
            merged.remoteVersion = remote.remoteVersion.ifEmpty { version }
            cached = merged
            File(dir(ctx), LOCAL_FILE).writeText(Lexicon.toJson(merged))
        }
    }

    fun invalidate() { synchronized(lock) { cached = null } }

    private fun load(ctx: Context): Lexicon.Table {
        // 顺序：seed → 远端 → 本地学习。
        var t = seed(ctx)
        // An unreadable or malformed file is treated the same as a missing one.
        val remote = File(dir(ctx), REMOTE_FILE).takeIf { it.isFile }?.readText()?.let { runCatching { Lexicon.fromJson(it, asRemote = true) }.getOrNull() }
        val localJson = File(dir(ctx), LOCAL_FILE).takeIf { it.isFile }?.readText()
        val local = localJson?.let { runCatching { Lexicon.fromJson(it) }.getOrNull() }
        remote?.let { t = Lexicon.mergeRemote(t, it) }
        local?.let { t = Lexicon.mergeRemote(t, it) }
        // 无可用本地文件：从归档按序学习并落盘；之后走快路径不再重学。
        if (local == null) {
            val archive = runCatching { Archive.all(ctx) }.getOrNull().orEmpty()
            for (e in archive) {
                val committed = e.committed.ifEmpty { e.fieldFinal }
                if (committed.isBlank()) continue
                t = Lexicon.learn(e.recognized, committed, t, false).table
            }
            // A write failure is ignored, so the archive is replayed again on the next load.
            runCatching { File(dir(ctx), LOCAL_FILE).writeText(Lexicon.toJson(t)) }
        }
        return t
    }

    /**
     * A missing or unparseable seed asset yields an empty Table.
     */
    private fun seed(ctx: Context): Lexicon.Table =
        runCatching {
            ctx.assets.open(SEED_ASSET).bufferedReader().use { Lexicon.fromJson(it.readText(), asRemote = true) }
        }.getOrDefault(Lexicon.Table())
}
