/*
 * Lazily builds one shared offline SenseVoice recognizer from model files in filesDir, and runs
 * decodes of 16 kHz float samples through it. ensure uses double-checked locking on lock.
 * recognize takes the same lock, so decodes run one at a time and also wait while creation is in
 * progress. newVad builds a separate Silero VAD from assets on each call.
 */
package com.calvarel.shuru

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig

/**
 * 本机离线中文识别：SenseVoice int8（sherpa-onnx）。
 *
 * 模型就绪（见 [ModelPack]）才创建识别器；VAD 模型从 assets 读取。
 */
object LocalAsr {

    /** 识别引擎名称。 */
    const val MODEL_NAME = "SenseVoice-Small int8 (本机)"

    /**
     * Volatile so the lock-free fast path in ensure sees a fully published recognizer.
     */
    @Volatile private var rec: OfflineRecognizer? = null
    private val lock = Any()

    /** 取识别器，首次按需创建（耗时）；模型未就绪抛 [ModelMissing]。 */
    @Throws(ModelMissing::class)
    fun ensure(ctx: Context): OfflineRecognizer {
        rec?.let { return it }
        synchronized(lock) {
            rec?.let { return it }
            val dir = ctx.applicationContext.filesDir
            // Throws before the costly construction. rec stays null, so a later call retries once
            // the model is ready.
            if (!ModelPack.ready(dir)) throw ModelMissing()
            val t0 = System.currentTimeMillis()
            val config = OfflineRecognizerConfig(
                // 16kHz、80 维特征。
                featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
                modelConfig = OfflineModelConfig(
                    senseVoice = OfflineSenseVoiceModelConfig(
                        model = ModelPack.modelFile(dir).absolutePath,
                        language = "zh",
                        useInverseTextNormalization = true, // ITN 开：数字等输出书面写法
                    ),
                    tokens = ModelPack.tokensFile(dir).absolutePath,
                    numThreads = 4,
                    provider = "cpu",
                ),
            )
            // A null assetManager goes with the absolute filesDir paths above, not asset-relative
            // ones.
            val r = OfflineRecognizer(assetManager = null, config = config)
            Log.i(TAG, "SenseVoice loaded in ${System.currentTimeMillis() - t0} ms")
            rec = r
            return r
        }
    }

    /** 模型就绪（不触发创建）。 */
    fun available(ctx: Context): Boolean = ModelPack.ready(ctx.applicationContext.filesDir)

    /** 识别一段 16kHz 音频，返回文本、token 与时间戳。 */
    @Throws(ModelMissing::class)
    fun recognize(ctx: Context, samples16k: FloatArray): Result {
        val r = ensure(ctx)
        // Uses the same lock as creation, so concurrent callers decode strictly in sequence on the
        // one recognizer.
        synchronized(lock) {
            val s = r.createStream()
            try {
                // The rate must match featConfig's 16000. Input at any other rate must be
                // resampled by the caller first.
                s.acceptWaveform(samples16k, 16000)
                r.decode(s)
                val out = r.getResult(s)
                return Result(
                    text = Text.clean(out.text),
                    tokens = out.tokens,
                    timestamps = out.timestamps,
                )
            } finally {
                // Releases the stream even if decode or getResult throws.
                s.release()
            }
        }
    }

    /** 起一个 VAD（从 assets 读 Silero）。 */
    fun newVad(ctx: Context): Vad {
        // Not cached, so every call creates a new Vad. The model path is asset-relative, which is
        // why the asset manager is passed.
        val config = VadModelConfig(
            sileroVadModelConfig = SileroVadModelConfig(
                model = "models/silero_vad.onnx",
                // 阈值、最短静音/语音时长（秒）、窗口样本数、单句最长时长（秒）。
                threshold = 0.3f,
                minSilenceDuration = 0.5f,
                minSpeechDuration = 0.2f,
                windowSize = 512,
                maxSpeechDuration = 20.0f,
            ),
            sampleRate = 16000, numThreads = 1, provider = "cpu", debug = false,
        )
        return Vad(assetManager = ctx.applicationContext.assets, config = config)
    }

    /**
     * The generated equals compares the two arrays by reference, not by content.
     */
    data class Result(val text: String, val tokens: Array<String>, val timestamps: FloatArray)

    private const val TAG = "LocalAsr"
}
