// Stand-in for sherpa-onnx's offline recogniser (a native engine, with model weights that can't be
// had here). Only the members LocalAsr calls. It loads no model: its text is computed from the
// samples it is given (how long the voiced part lasts), so the app's pipeline runs end to end.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OfflineSenseVoiceModelConfig(
    val model: String = "",
    val language: String = "",
    val useInverseTextNormalization: Boolean = true,
)

data class OfflineModelConfig(
    val senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
)

data class OfflineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

class OfflineRecognizerResult(val text: String, val tokens: Array<String>, val timestamps: FloatArray)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() { samples = FloatArray(0) }
}

class OfflineRecognizer(assetManager: AssetManager? = null, val config: OfflineRecognizerConfig) {
    private val results = HashMap<OfflineStream, OfflineRecognizerResult>()

    fun createStream() = OfflineStream()

    /** Counts the voiced 100 ms frames (RMS at least 0.02) and reports their length. */
    fun decode(stream: OfflineStream) {
        val frame = stream.sampleRate / 10
        var voiced = 0
        var i = 0
        while (i + frame <= stream.samples.size) {
            var sum = 0.0
            for (k in i until i + frame) sum += stream.samples[k] * stream.samples[k]
            if (sqrt(sum / frame) >= 0.02) voiced++
            i += frame
        }
        val text = if (voiced == 0) "" else "<|zh|>说了%.1f秒".format(voiced / 10.0)
        results[stream] = OfflineRecognizerResult(text, if (voiced == 0) emptyArray() else arrayOf(text),
            if (voiced == 0) FloatArray(0) else floatArrayOf(0f))
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult =
        results.remove(stream) ?: OfflineRecognizerResult("", emptyArray(), FloatArray(0))
}
