/*
 * Downloads the speech model and its tokens file into the app's private model directory on one
 * background daemon thread, and publishes progress as State values. startIfNeeded checks
 * ModelPack.ready and starts runDownload, which makes up to three attempts and moves to the next
 * entry of SOURCES on each one. Each attempt fetches TOKENS and then MODEL through fetchOne.
 * fetchOne resumes from a ".part" file with a Range request made by open, and it hashes the data
 * as it writes. emit stores the current state and posts it to the listeners on the main looper.
 */
package com.calvarel.shuru

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 首次运行时，把识别模型从公网拉到 filesDir（应用私有空间）。
 * 多源轮换、断点续传、sha256 逐个校验。
 */
object ModelFetch {
    private const val TAG = "ModelFetch"

    /**
     * size is the exact byte length expected and sha256 is its lowercase hex digest; fetchOne and
     * sha256 compare against both.
     */
    data class RemoteFile(val destName: String, val size: Long, val sha256: String)

    val MODEL = RemoteFile(
        "sense-voice-int8.onnx",
        239233841L,
        "c71f0ce00bec95b07744e116345e33d8cbbe08cef896382cf907bf4b51a2cd51",
    )
    val TOKENS = RemoteFile(
        "sense-voice-tokens.txt",
        315894L,
        "f449eb28dc567533d7fa59be34e2abca8784f771850c78a47fb731a31429a1dc",
    )

    // 按尝试次数轮换的下载源
    val SOURCES = listOf(
        Source(
            "ModelScope",
            "https://www.modelscope.cn/models/chriscrs/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-int8-2024-07-17/resolve/master/model.int8.onnx",
            "https://www.modelscope.cn/models/chriscrs/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-int8-2024-07-17/resolve/master/tokens.txt",
        ),
        // ModelScope 备用镜像
        Source(
            "ModelScope备用",
            "https://www.modelscope.cn/models/WEAAEW/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/master/model.int8.onnx",
            "https://www.modelscope.cn/models/WEAAEW/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/master/tokens.txt",
        ),
        Source(
            "HuggingFace",
            "https://huggingface.co/csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/main/model.int8.onnx",
            "https://huggingface.co/csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/main/tokens.txt",
        ),
    )
    private const val UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 ZijideShuru/friend"

    data class Source(val name: String, val modelUrl: String, val tokensUrl: String)

    sealed class State {
        data object Idle : State()
        data class Running(val done: Long, val total: Long, val label: String) : State()
        data object Ready : State()
        data class Failed(val message: String) : State()
    }

    @Volatile
    var state: State = State.Idle
        private set

    /**
     * CopyOnWriteArrayList lets listeners be added or removed while a posted loop in emit is
     * iterating.
     */
    private val listeners = CopyOnWriteArrayList<(State) -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keeps a second download thread from starting; the thread resets it in its finally block.
     */
    private val running = AtomicBoolean(false)
    private var job: Thread? = null

    /**
     * A new listener is sent the current state right away on the main thread, so it does not wait
     * for the next emit.
     */
    fun addListener(l: (State) -> Unit) { listeners.add(l); val s = state; main.post { l(s) } }
    fun removeListener(l: (State) -> Unit) { listeners.remove(l) }
    private fun emit(s: State) {
        state = s
        // Each post captures its own s, so listeners receive every state in emit order even after
        // state has moved on.
        main.post { for (l in listeners) l(s) }
    }

    /** 模型在手就立刻报 Ready，否则在后台开拉；已在下载时直接返回。 */
    fun startIfNeeded(ctx: Context) {
        val app = ctx.applicationContext
        if (ModelPack.ready(app.filesDir)) { emit(State.Ready); return }
        // If a download is already running, the call returns here without starting another thread.
        if (!running.compareAndSet(false, true)) return
        job = Thread({
            try { runDownload(app) } finally { running.set(false) }
        }, "model-fetch").apply { isDaemon = true; start() }
    }

    private fun runDownload(ctx: Context) {
        val df = ctx.filesDir
        if (ModelPack.ready(df)) { emit(State.Ready); return }
        var lastErr = "下载失败"
        for (attempt in 0 until 3) {
            if (attempt > 0) {
                emit(State.Running(0, MODEL.size, "下载中断，正在重试（${attempt + 1}/3）…"))
                // Attempt 1 waits 2000 * 1 = 2 s and attempt 2 waits 2000 * 2 = 4 s, so the 10 s
                // cap is never reached. An interrupt ends the download without emitting Failed.
                val backoffMs = 2000L * (1L shl (attempt - 1)) // 2s, 4s
                try { Thread.sleep(backoffMs.coerceAtMost(10_000L)) } catch (_: InterruptedException) { return }
            }
            // Attempts 0, 1 and 2 use the three sources in order, so each mirror is tried once.
            val src = SOURCES[attempt % SOURCES.size]
            try {
                // A file that finished in an earlier attempt passes fetchOne's first check, so a
                // retry only downloads what is still missing.
                fetchOne(df, TOKENS, src.tokensUrl) { d, t -> emit(State.Running(d, t, "正在准备识别模型…")) }
                fetchOne(df, MODEL, src.modelUrl) { d, t ->
                    emit(State.Running(d, t, "正在下载识别模型  ${d shr 20} / ${t shr 20} MB"))
                }
                emit(State.Running(MODEL.size, MODEL.size, "正在校验…"))
                if (!ModelPack.ready(df)) throw IOException("校验未通过")
                emit(State.Ready)
                return
            } catch (e: Exception) {
                // The message is cut to 80 characters; an exception with no message falls back to
                // the default text.
                lastErr = e.message?.take(80) ?: "下载失败"
                Log.w(TAG, "attempt ${attempt + 1} via ${src.name} failed: $lastErr")
            }
        }
        emit(State.Failed("下载失败：$lastErr。点这里重试。"))
    }

    fun fetchOne(filesDir: File, spec: RemoteFile, url: String, progress: (Long, Long) -> Unit) {
        val dest = File(ModelPack.modelDir(filesDir), spec.destName)
        // A complete file with a matching hash returns at once, but this costs a full read to hash
        // it.
        if (dest.isFile && dest.length() == spec.size && sha256(dest) == spec.sha256) return // 已就位
        if (dest.exists()) dest.delete()
        val part = File(dest.absolutePath + ".part")
        // .part 已损/过大就清掉重来
        if (part.exists() && (part.length() > spec.size ||
                    (part.length() == spec.size && sha256(part) != spec.sha256))) part.delete()
        // A finished, valid .part is moved into place without any network access; if the rename
        // fails, the file is copied instead.
        if (part.isFile && part.length() == spec.size && sha256(part) == spec.sha256) {
            if (!part.renameTo(dest)) { dest.delete(); part.copyTo(dest, overwrite = true); part.delete() }
            return
        }

        var already = part.length().coerceAtLeast(0)
        if (already > 0) progress(already, spec.size) // UI 立刻补到断点位置
        val conn = open(url, already)
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            // Only a 206 counts as resumed. A 200 after a Range request carries the whole file, so
            // the bytes already on disk are discarded.
            val resumed = code == 206 && already > 0
            if (!resumed && already > 0) { part.delete(); already = 0 } // 源不听 Range → 重下
            val md = MessageDigest.getInstance("SHA-256")
            // The bytes already on disk are hashed first, so the final digest covers the whole
            // file and not just the new part.
            if (already > 0) part.inputStream().use { ins ->
                val buf = ByteArray(64 * 1024); var n: Int
                while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n)
            }
            var done = already
            FileOutputStream(part, resumed).use { out ->
                conn.inputStream.use { ins ->
                    val buf = ByteArray(64 * 1024); var n: Int
                    while (ins.read(buf).also { n = it } >= 0) {
                        md.update(buf, 0, n)
                        out.write(buf, 0, n)
                        done += n
                        // Allows 1024 bytes of slack while streaming; the exact size is checked
                        // after the stream ends.
                        if (done > spec.size + 1024) throw IOException("文件比预期的大")
                        // Reports progress when done lands within the first 64 KiB past a 2 MiB
                        // boundary. For example, 2,097,152 + 1,000 triggers a report, so this
                        // happens about once per 2 MiB.
                        if (done % (2 * 1024 * 1024) < 64 * 1024) progress(done, spec.size)
                    }
                }
                // Forces the data to storage before the size check and the rename.
                out.fd.sync()
            }
            val actual = md.digest().joinToString("") { "%02x".format(it) }
            // A short stream keeps the .part file so that the next attempt resumes from it, while
            // a hash mismatch deletes it.
            if (done != spec.size) throw IOException("大小不符（$done / ${spec.size}）")
            if (actual != spec.sha256) { part.delete(); throw IOException("校验失败") }
            dest.delete()
            if (!part.renameTo(dest)) { part.copyTo(dest, overwrite = true); part.delete() }
        } finally { conn.disconnect() }
    }

    private fun open(url: String, already: Long): HttpURLConnection {
        var u = url
        var hops = 0
        while (true) {
            val c = URL(u).openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false // 跳转手动跟，每一跳都带上 Range 头
            c.connectTimeout = 12_000; c.readTimeout = 60_000
            c.setRequestProperty("User-Agent", UA)
            c.setRequestProperty("Accept", "*/*")
            if (already > 0) c.setRequestProperty("Range", "bytes=$already-")
            val code = c.responseCode
            // hops 0 to 7 pass, so up to 8 redirects are followed. A ninth 3xx is returned as it
            // is, and fetchOne rejects it as a non-2xx code.
            if (code in 300..399 && hops++ < 8) {
                val loc = c.getHeaderField("Location") ?: throw IOException("HTTP $code 无跳转地址")
                // A relative Location is resolved against the URL of the current hop.
                u = if (loc.startsWith("http")) loc else URL(URL(u), loc).toString()
                c.disconnect()
                continue
            }
            // The response code has already been read; the caller must call disconnect.
            return c
        }
    }

    /**
     * Reads the file in 64 KiB chunks and returns 64 lowercase hex characters, the same format as
     * RemoteFile.sha256.
     */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins -> val buf = ByteArray(64 * 1024); var n: Int
            while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n) }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
