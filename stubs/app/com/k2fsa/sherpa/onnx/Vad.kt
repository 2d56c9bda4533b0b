// Stand-in for sherpa-onnx's Silero VAD (a native engine, with model weights that can't be had
// here). Only the members Recognizer and LocalAsr call. It does the real work by energy instead of
// the neural model: a window whose RMS reaches threshold / 10 counts as speech; a segment closes
// after minSilenceDuration of silence, is dropped when shorter than minSpeechDuration and is cut
// at maxSpeechDuration.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

data class SileroVadModelConfig(
    val model: String = "",
    val threshold: Float = 0.5f,
    val minSilenceDuration: Float = 0.25f,
    val minSpeechDuration: Float = 0.25f,
    val windowSize: Int = 512,
    val maxSpeechDuration: Float = 5.0f,
)

data class VadModelConfig(
    val sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    val sampleRate: Int = 16000,
    val numThreads: Int = 1,
    val provider: String = "cpu",
    val debug: Boolean = false,
)

class SpeechSegment(val start: Int, val samples: FloatArray)

class Vad(assetManager: AssetManager? = null, val config: VadModelConfig) {
    private val c = config.sileroVadModelConfig
    private val rate = config.sampleRate
    private val segments = ArrayDeque<SpeechSegment>()
    private val pending = ArrayList<Float>()   // samples not yet a whole window
    private var speech: ArrayList<Float>? = null
    private var speechStart = 0
    private var silent = 0                     // silent samples at the end of the open segment
    private var seen = 0                       // samples consumed in whole windows

    fun acceptWaveform(samples: FloatArray) {
        for (s in samples) pending.add(s)
        while (pending.size >= c.windowSize) {
            val w = FloatArray(c.windowSize) { pending[it] }
            pending.subList(0, c.windowSize).clear()
            window(w)
        }
    }

    private fun window(w: FloatArray) {
        val rms = sqrt(w.sumOf { (it * it).toDouble() } / w.size)
        val open = speech
        if (rms >= c.threshold / 10.0) {
            if (open == null) {
                speech = ArrayList<Float>().apply { w.forEach { add(it) } }
                speechStart = seen
            } else w.forEach { open.add(it) }
            silent = 0
            if (speech!!.size >= c.maxSpeechDuration * rate) close()
        } else if (open != null) {
            w.forEach { open.add(it) }
            silent += w.size
            if (silent >= c.minSilenceDuration * rate) close()
        }
        seen += w.size
    }

    private fun close() {
        val open = speech ?: return
        val n = open.size - silent
        if (n >= c.minSpeechDuration * rate) segments.addLast(SpeechSegment(speechStart, FloatArray(n) { open[it] }))
        speech = null
        silent = 0
    }

    fun empty(): Boolean = segments.isEmpty()

    fun front(): SpeechSegment = segments.first()

    fun pop() { segments.removeFirstOrNull() }

    /** The end of input: the open segment closes (samples short of a whole window are dropped). */
    fun flush() {
        pending.clear()
        close()
    }

    fun release() { segments.clear(); speech = null; pending.clear(); silent = 0 }
}
