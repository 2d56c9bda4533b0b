package com.calvarel.shuru

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import kotlin.math.abs

object AudioUtil {
    /** 峰值低于 QUIET 算小声：整段放大到峰值约 TARGET，最多 MAX_GAIN 倍；够响的原样返回 */
    private const val QUIET = 0.25f
    private const val TARGET = 0.7f
    private const val MAX_GAIN = 8f

    fun boostQuiet(samples: FloatArray): FloatArray {
        var peak = 0f
        for (s in samples) peak = maxOf(peak, abs(s))
        if (peak <= 0f || peak >= QUIET) return samples
        val gain = minOf(TARGET / peak, MAX_GAIN)
        return FloatArray(samples.size) { samples[it] * gain }
    }

    /** 16 kHz 单声道样本编成 AAC，装进 .m4a（MediaCodec + MediaMuxer）；失败抛出，不留半个文件 */
    fun encodeM4a(samples: FloatArray, file: File) {
        val rate = 16000
        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 32000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        var muxer: MediaMuxer? = null
        try {
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val info = MediaCodec.BufferInfo()
            var track = -1
            var inPos = 0
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val buf = codec.getInputBuffer(i) ?: throw IOException("编码器没有输入缓冲")
                        buf.clear()
                        val n = minOf(samples.size - inPos, buf.remaining() / 2)
                        for (k in 0 until n) buf.putShort((samples[inPos + k].coerceIn(-1f, 1f) * 32767).toInt().toShort())
                        val pts = inPos * 1_000_000L / rate
                        inPos += n
                        inputDone = inPos >= samples.size
                        codec.queueInputBuffer(i, 0, n * 2, pts, if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    }
                }
                val o = codec.dequeueOutputBuffer(info, 10_000)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.outputFormat); muxer.start()
                } else if (o >= 0) {
                    val out = codec.getOutputBuffer(o)
                    if (out != null && info.size > 0 && track >= 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0)
                        muxer.writeSampleData(track, out, info)
                    codec.releaseOutputBuffer(o, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            if (track < 0) throw IOException("编码器没有输出")
            muxer.stop()
        } catch (e: Exception) {
            file.delete()
            throw e
        } finally {
            runCatching { codec.stop() }
            codec.release()
            runCatching { muxer?.release() }
        }
    }
}
