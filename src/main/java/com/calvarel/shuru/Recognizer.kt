/*
 * Converts 16 kHz float samples to text using only the on-device recognizer. run rejects clips
 * under 0.35 s, boosts quiet audio, submits localDecode to a shared pool and waits up to 120 s,
 * then packages the engine, a note and the elapsed ms into a Result.
 */
package com.calvarel.shuru

import android.content.Context
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object Recognizer {
    const val ENGINE_CLOUD = "cloud"
    const val ENGINE_LOCAL = "local"
    const val ENGINE_NONE = "none"

    data class Result(val text: String, val engine: String, val note: String, val ms: Long)

    /**
     * Shared by all calls, so at most two decodes run at once and any others queue.
     */
    private val pool = Executors.newFixedThreadPool(2)

    /** 本机识别；超过 25s 的音频用 VAD 切段后逐段识别再拼接 */
    @Throws(ModelMissing::class)
    fun localDecode(ctx: Context, s: FloatArray): String {
        if (s.size <= 25 * 16000) return LocalAsr.recognize(ctx, s).text
        val out = ArrayList<String>()
        LocalAsr.newVad(ctx).run {
            try {
                var i = 0
                while (i + 512 <= s.size) {
                    acceptWaveform(s.copyOfRange(i, i + 512)); i += 512
                    // After each 512-sample chunk, every finished segment is recognised; blank
                    // texts are skipped and the rest are joined with no separator.
                    while (!empty()) { val r = LocalAsr.recognize(ctx, front().samples); if (r.text.isNotBlank()) out += r.text; pop() }
                }
                flush()
                while (!empty()) { val r = LocalAsr.recognize(ctx, front().samples); if (r.text.isNotBlank()) out += r.text; pop() }
            } finally { release() }
        }
        return out.joinToString("")
    }

    /** 有本机模型就在后台线程本机识别，最多等 120s。onLocalDraft 目前不会被回调 */
    fun run(
        ctx: Context,
        s: FloatArray,
        prefs: Prefs,
        onLocalDraft: (String) -> Unit = {},
    ): Result {
        val t0 = System.currentTimeMillis()
        // 0.35 s is 5,600 samples, so a 5,000-sample clip returns immediately with ms 0.
        if (s.size / 16000f < 0.35f) return Result("", ENGINE_NONE, "太短", 0)
        val sample = AudioUtil.boostQuiet(s)

        val localF = if (LocalAsr.available(ctx)) pool.submit(Callable {
            val t = localDecode(ctx, sample)
            if (false && t.isNotBlank()) onLocalDraft(t)
            t
        }) else null

        val head = if (prefs.localOnly) "只用本机识别" else "没联网"

        if (localF == null) return Result("", ENGINE_NONE, "$head，且还没导入本机识别模型", System.currentTimeMillis() - t0)
        return try {
            val t = localF.get(120, TimeUnit.SECONDS)
            Result(t, ENGINE_LOCAL, head, System.currentTimeMillis() - t0)
        } catch (e: Exception) {
            // Worker failures arrive wrapped, so the cause's message is preferred; a timeout has
            // no cause, so its own message is used.
            Result("", ENGINE_NONE, "$head；本机识别出错：${e.cause?.message ?: e.message}", System.currentTimeMillis() - t0)
        }
    }
}
