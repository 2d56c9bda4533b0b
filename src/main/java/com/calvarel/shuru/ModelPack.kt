/*
 * Imports speech model files that the user picks. Each incoming stream is hashed and measured,
 * then matched against the built-in lists of split parts and official single files, and anything
 * that matches neither is deleted. Matched parts are stored in a staging directory under a
 * family.partNN name, while official files go straight into the models directory. Once all three
 * parts of one family are staged, tryAssemble joins them in index order and reads the result as a
 * tar, keeping only the WANTED entries whose SHA-256 checks out. importUris runs this for a batch
 * and clears the shared lastOfficialLabel before each file, because stage sets it on an official
 * hit.
 */
package com.calvarel.shuru

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import java.security.MessageDigest
import java.util.Collections

/**
 * 模型分包导入：把模型分包或官方模型文件选给输入法，由输入法自己校验、拼接、解包，无需任何外部工具。
 *
 * 分包清单（hash + 大小）写在本类里，等同"安全白名单"：没有出现在清单里的文件一律不收。
 *
 * 支持三套（各自独立校验）：
 *  - haoluyin（3 分包）
 *  - tingli020（听力陪练 0.2 大包，3 分包）
 *  - sense-voice 官方单文件直导（官方模型原始文件，对得上清单即收）
 */
object ModelPack {

    /** 一个待拼接的分卷 */
    data class Part(val family: String, val index: Int, val size: Long, val sha256: String, val label: String)

    /** 官方单文件直导的一项：目标文件名 + 期望大小与哈希 */
    data class Official(val destName: String, val size: Long, val sha256: String, val label: String)

    /** 最近一次 stage 收下的官方文件标签，没有则为 null */
    @Volatile
    var lastOfficialLabel: String? = null

    /** 两套模型的分包清单 */
    val PARTS = listOf(
        Part("haoluyin", 1, 94_371_840L, "d48c24171d20f91ffd4c4027c8d70054721f8bf3291c5aebca80c27e0a8ed153", "haoluyin-models.part01"),
        Part("haoluyin", 2, 94_371_840L, "22769cbc078e3cb47773fdfcb6c4443c5c3e26782f55cbeafb44bba564e3b0cc", "haoluyin-models.part02"),
        Part("haoluyin", 3, 50_810_880L, "25b6d4ac2688ed10b2e0962c706e520a0873555250fd18b96edfc1cf5a9df34e", "haoluyin-models.part03"),
        Part("tingli020", 1, 94_371_840L, "e077f411248cbc24ac1ecd868bdda5741f061b4dd043966a83fd07e4f1459222", "tingli-models.part01（听力陪练 0.2 大包）"),
        Part("tingli020", 2, 94_371_840L, "459f484c75a2c6235c5fee88edb9e4c9011f2b1ea9696d2709f4c62f9430b776", "tingli-models.part02（听力陪练 0.2 大包）"),
        Part("tingli020", 3, 94_371_840L, "ca882a1a5fb0f9c18b729fe7a0056e501f1d99b28bea1ca5e4a0ca50ac330a25", "tingli-models.part03（听力陪练 0.2 大包）"),
    )
    /**
     * The order here decides which family tryAssemble tries first.
     */
    val FAMILIES = listOf("haoluyin", "tingli020")

    /** 清单里要解出并落盘的文件：tar 内相对路径 → (目标文件名, 期望 SHA-256) */
    val WANTED = mapOf(
        "asr/model.int8.onnx" to ("sense-voice-int8.onnx" to "c71f0ce00bec95b07744e116345e33d8cbbe08cef896382cf907bf4b51a2cd51"),
        "asr/tokens.txt" to ("sense-voice-tokens.txt" to "f449eb28dc567533d7fa59be34e2abca8784f771850c78a47fb731a31429a1dc"),
    )

    /** 官方 sense-voice 单文件直导清单：把官方包里的文件直接选给输入法即可 */
    val OFFICIAL = listOf(
        Official("sense-voice-int8.onnx", 239_233_841L, "c71f0ce00bec95b07744e116345e33d8cbbe08cef896382cf907bf4b51a2cd51", "model.int8.onnx"),
        Official("sense-voice-tokens.txt", 315_894L, "f449eb28dc567533d7fa59be34e2abca8784f771850c78a47fb731a31429a1dc", "tokens.txt"),
    )

    /** 所有已知文件大小（已知大小不在其中的文件不读直接跳过） */
    val KNOWN_SIZES: Set<Long> = (PARTS.map { it.size } + OFFICIAL.map { it.size }).toSet()

    /**
     * mkdirs runs on every call, so callers can use the returned directory without checking that
     * it exists.
     */
    fun modelDir(filesDir: File): File = File(filesDir, "models").also { it.mkdirs() }
    fun stagingDir(filesDir: File): File = File(filesDir, "pack-staging").also { it.mkdirs() }

    /**
     * These names equal the OFFICIAL destName values and the WANTED targets, so both import paths
     * end up at these files.
     */
    fun modelFile(filesDir: File) = File(modelDir(filesDir), "sense-voice-int8.onnx")
    fun tokensFile(filesDir: File) = File(modelDir(filesDir), "sense-voice-tokens.txt")

    /** 两个文件都齐且大小对才算就绪 */
    fun ready(filesDir: File): Boolean =
        modelFile(filesDir).length() == 239_233_841L && tokensFile(filesDir).length() == 315_894L

    /**
     * A part counts only if its staged file has exactly the listed length; the hash is not
     * rechecked here because stage checked it before the rename.
     */
    fun staged(filesDir: File): List<Part> =
        PARTS.filter { File(stagingDir(filesDir), stageName(it)).length() == it.size }

    /**
     * For example, Part("haoluyin", 2, …) is staged as "haoluyin.part02".
     */
    private fun stageName(p: Part) = "${p.family}.part%02d".format(p.index)

    /** 当前状态文案 */
    fun status(filesDir: File): String {
        if (ready(filesDir)) return "本机识别模型：已就绪"
        val have = staged(filesDir)
        if (have.isEmpty()) return "本机识别模型：未导入"
        // have is non-empty here, so maxByOrNull returns a value; on a tie, the first family in
        // PARTS order wins. With one haoluyin part and two tingli020 parts, the message reports
        // tingli020 as 2/3.
        val fam = have.groupBy { it.family }.maxByOrNull { it.value.size }!!.key
        val missing = PARTS.filter { it.family == fam && it !in have }.joinToString("、") { it.label }
        return "本机识别模型：已收到 ${have.count { it.family == fam }}/3 个分包，还差 $missing"
    }

    /**
     * 把一个文件喂给导入流程：按内容（SHA-256 + 大小）对照清单识别，文件名不参与判断。
     * 命中分卷则收进暂存区并返回该分卷；命中官方文件则直接落到模型目录、记下 [lastOfficialLabel] 并返回 null；
     * 都不是则删掉并返回 null。
     * @param input 提供输入流，读完由本方法关闭
     * @param sizeHint 文件大小，已知且不在已知大小里的不读直接跳过
     * @param progress 已处理字节数
     */
    fun stage(filesDir: File, input: () -> InputStream, sizeHint: Long?, progress: (Long) -> Unit): Part? {
        // A known, positive size that matches no listed size is rejected without opening the
        // stream; a null or 0 hint means the file is read and checked.
        if (sizeHint != null && sizeHint > 0 && sizeHint !in KNOWN_SIZES) return null
        // The nanoTime suffix keeps temp names apart when stage runs more than once.
        val tmp = File(stagingDir(filesDir), "incoming-" + System.nanoTime() + ".tmp")
        val md = MessageDigest.getInstance("SHA-256")
        var total = 0L
        try {
            input().use { ins ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        md.update(buf, 0, n)
                        out.write(buf, 0, n)
                        total += n
                        // The limit is the largest listed size, 239,233,841 bytes. The catch below
                        // matches this message text, so changing the text changes how the error is
                        // handled.
                        if (total > KNOWN_SIZES.max()) throw IOException("文件太大，不是模型分包")
                        progress(total)
                    }
                    // The data is flushed to the device before the file is renamed into place.
                    out.fd.sync()
                }
            }
            // Lowercase two-digit hex, which matches the form of the hashes in the lists.
            val hex = md.digest().joinToString("") { "%02x".format(it) }
            // 单文件直导：内容命中官方清单（大小+哈希双校）
            // 原地换名进模型目录，换名失败再复制
            OFFICIAL.firstOrNull { it.sha256 == hex && it.size == total }?.let { off ->
                val dest = File(modelDir(filesDir), off.destName).apply { delete() }
                // If the rename fails, the file is copied and the temp file removed, so the target
                // ends up in place either way.
                if (!tmp.renameTo(dest)) { tmp.copyTo(dest, overwrite = true); tmp.delete() }
                lastOfficialLabel = off.label
                return null
            }
            // Official files are checked first; a part must match both size and hash.
            val part = PARTS.firstOrNull { it.sha256 == hex && it.size == total }
            if (part == null) {
                // 既不是分卷也不是官方文件：删掉，免得占空间
                tmp.delete()
                return null
            }
            // 分卷：原地换名进暂存区
            val staged = File(stagingDir(filesDir), stageName(part)).apply { delete() }
            if (!tmp.renameTo(staged)) throw IOException("无法保存分包")
            return part
        } catch (e: Exception) {
            // 超过大小上限的文件（不是模型分包）安静忽略，其他错误照样上抛
            tmp.delete()
            // Only errors whose message contains this text are swallowed; the temp file is deleted
            // on every failure.
            if (e.message?.contains("不是模型分包") == true) return null
            throw e
        }
    }

    /** 某一套的三个分卷都齐就拼接解包（IO，勿在主线程）。成功返回 true */
    fun tryAssemble(filesDir: File): Boolean {
        // If the model is already complete, leftover staging files are cleared.
        if (ready(filesDir)) { cleanupStaging(filesDir); return true }
        val have = staged(filesDir)
        for (fam in FAMILIES) {
            // Sorting puts the parts in index order, so the tar stream is read as part01, part02,
            // part03.
            val parts = have.filter { it.family == fam }.sortedBy { it.index }
            if (parts.size != 3) continue
            val streams = parts.map { File(stagingDir(filesDir), stageName(it)) }
            // extract throws if an entry is missing or fails its hash check; that exception leaves
            // tryAssemble and the remaining families are not tried.
            extract(concat(streams), modelDir(filesDir))
            if (ready(filesDir)) { cleanupStaging(filesDir); return true }
        }
        return false
    }

    /**
     * Removes every file in staging, including leftover incoming temp files.
     */
    fun cleanupStaging(filesDir: File) {
        stagingDir(filesDir).listFiles()?.forEach { it.delete() }
    }

    /**
     * 批量导入：先按内容逐个探测，没有出错且未就绪时再尝试拼接解包。
     * 返回给用户的总结文案（含哪些文件被识别、是否就绪、还差什么）。进度回调给 UI 状态行用。
     */
    fun importUris(ctx: Context, uris: List<Uri>, progress: (String) -> Unit): String {
        // Reset at the start of each batch.
        lastOfficialLabel = null
        val recognized = mutableListOf<String>()
        val ignored = mutableListOf<String>()
        var problem = ""
        val resolver = ctx.contentResolver
        uris.forEachIndexed { i, uri ->
            var name = uri.lastPathSegment ?: "文件"
            var size: Long? = null
            // A failed query is ignored: the name falls back to lastPathSegment or "文件", and a
            // null size makes stage read the file instead of pre-filtering it.
            runCatching {
                resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE), null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        c.getString(0)?.let { name = it }
                        // Column indices follow the projection order: 0 is the name, 1 is the
                        // size.
                        size = if (!c.isNull(1)) c.getLong(1) else null
                    }
                }
            }
            try {
                // Cleared per file so an official hit from the previous file is not credited to
                // this one.
                lastOfficialLabel = null
                val part = stage(ctx.filesDir, { resolver.openInputStream(uri) ?: throw IOException("打不开 $name") }, size) { done ->
                    if (done % (8L * 1024 * 1024) < 65536) // ~每 8MB 更新一次
                        // With full 64 KiB reads, done lands on each multiple of 8 MiB; for
                        // example, 8,388,608 shows "8 MB". Shorter reads can skip or repeat an
                        // update.
                        progress("正在校验第 ${i + 1}/${uris.size} 个文件：$name  ${done shr 20} MB")
                }
                when {
                    // An official hit takes precedence, since stage returns null for it.
                    lastOfficialLabel != null -> recognized += lastOfficialLabel!!
                    part != null -> recognized += part.label
                    else -> ignored += name
                }
            } catch (e: Exception) {
                // Only the last failure is kept, and any failure stops the assembly step below.
                problem = "读取 $name 失败：${e.message}"
            }
        }
        var done = ready(ctx.filesDir)
        if (problem.isEmpty() && !done) {
            progress("正在解出模型文件并校验…")
            try {
                done = tryAssemble(ctx.filesDir)
            } catch (e: Exception) {
                problem = "解包失败：${e.message}"
            }
        }
        // Checked again so that official files imported in this batch count as done even when
        // assembly was skipped.
        done = done || ready(ctx.filesDir)
        return buildString {
            if (done) append("✅ 导入成功，本机识别模型已就绪。\n")
            if (recognized.isNotEmpty()) append("\n校验通过：\n" + recognized.joinToString("\n") { "• $it" } + "\n")
            if (ignored.isNotEmpty()) append("\n不是模型文件或内容不完整（已忽略）：\n" + ignored.joinToString("\n") { "• $it" } + "\n")
            if (problem.isNotEmpty()) append("\n❌ $problem\n")
            if (!done) append("\n" + status(ctx.filesDir))
        }
    }

    /**
     * All files are opened at once; SequenceInputStream reads them back to back.
     */
    private fun concat(files: List<File>): InputStream =
        SequenceInputStream(Collections.enumeration(files.map { it.inputStream().buffered(65536) }))

    /**
     * 最小 tar 读取器：
     * 遍历所有条目，命中清单就流式落盘 + 边读边算哈希，校验过才重命名成正式文件。
     * 全部清单项收齐后提前结束，不用读完整个流；读到空块还没收齐则报错。
     */
    fun extract(input: InputStream, destDir: File) {
        input.use { ins ->
            val got = HashSet<String>()
            val header = ByteArray(512)
            // Stops as soon as every WANTED entry is saved, leaving the rest of the stream unread.
            while (got.size < WANTED.size) {
                val n = readFully(ins, header)
                if (n != 512) throw IOException("模型分包不完整")
                // An all-zero block marks the end of the archive; reaching it before every entry
                // is found is an error.
                if (header.all { it == 0.toByte() }) throw IOException("模型包里没有找到识别模型") // 尾部空块
                val name = cstr(header, 0, 100)
                // The path prefix is read from offset 345 and joined with the name using "/".
                val prefix = cstr(header, 345, 155)
                val full = if (prefix.isNotEmpty()) "$prefix/$name" else name
                val size = octal(header, 124, 12)
                // Rounds up to whole 512-byte blocks; for example, 315,894 becomes 315,904,
                // leaving 10 padding bytes.
                val padded = (size + 511) / 512 * 512
                val want = WANTED[full]
                // Typeflag '0' or NUL marks a regular file; entries of any other type are skipped.
                val isFile = header[156] == '0'.code.toByte() || header[156] == 0.toByte()
                if (want != null && isFile) {
                    // The entry is written to a .tmp file first, so an existing target is replaced
                    // only after the hash matches.
                    val tmp = File(destDir, want.first + ".tmp")
                    val md = MessageDigest.getInstance("SHA-256")
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        var remaining = size
                        while (remaining > 0) {
                            val n = ins.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                            if (n < 0) throw IOException("模型分包不完整")
                            md.update(buf, 0, n)
                            out.write(buf, 0, n)
                            remaining -= n
                        }
                        out.fd.sync()
                    }
                    // Skips the block padding so the next read lands on a header.
                    skip(ins, padded - size)
                    val hex = md.digest().joinToString("") { "%02x".format(it) }
                    if (hex != want.second) {
                        tmp.delete()
                        throw IOException("模型文件校验失败（$full），请重新下载分包")
                    }
                    File(destDir, want.first).also { it.delete() }.let { dst ->
                        if (!tmp.renameTo(dst)) throw IOException("无法保存模型文件")
                    }
                    got += full
                } else {
                    // An unwanted entry's data is skipped together with its padding.
                    skip(ins, padded)
                }
            }
        }
    }

    /**
     * Returns the number of bytes read, which is below b.size only when the stream ends first.
     */
    private fun readFully(ins: InputStream, b: ByteArray): Int {
        var off = 0
        while (off < b.size) {
            val n = ins.read(b, off, b.size - off)
            if (n < 0) break
            off += n
        }
        return off
    }

    /**
     * Skips by reading, and throws if the stream ends before n bytes.
     */
    private fun skip(ins: InputStream, n: Long) {
        val buf = ByteArray(65536)
        var remaining = n
        while (remaining > 0) {
            val r = ins.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
            if (r < 0) throw IOException("模型分包不完整")
            remaining -= r
        }
    }

    /**
     * Reads bytes up to the first NUL or len bytes, whichever comes first.
     */
    private fun cstr(b: ByteArray, off: Int, len: Int): String {
        var end = off
        while (end < off + len && b[end] != 0.toByte()) end++
        return String(b, off, end - off, Charsets.US_ASCII)
    }

    /**
     * An empty field gives 0; text that is not octal throws NumberFormatException.
     */
    private fun octal(b: ByteArray, off: Int, len: Int): Long {
        val s = cstr(b, off, len).trim()
        return if (s.isEmpty()) 0 else s.toLong(8)
    }
}
