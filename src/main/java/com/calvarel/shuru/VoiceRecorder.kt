/*
 * Records microphone audio for the keyboard and hands it back as 16 kHz mono float samples.
 * start() calls open() to get a working AudioRecord, routing to a Bluetooth mic first when one is
 * picked, then runs loop() on its own thread. loop() reads 50 ms blocks, reports each block's peak
 * through onLevel, downsamples to 16 kHz and adds the result to chunks under a lock. finish() sets
 * the stop flag, waits for the thread, then joins and clears the chunks. release() undoes the
 * communication-device change only if open() made it.
 */
package com.calvarel.shuru

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * 键盘侧直录麦克风。
 * 先试 16kHz mono s16,不行就用 48k 原生采样 + Decimator 降到 16k。
 */
class VoiceRecorder(
    private val ctx: Context,
    private val onLevel: (Float) -> Unit,
    private val onAutoStop: () -> Unit,
) {
    companion object {
        const val TAG = "VoiceRec"
        /**
         * The cap is counted in output samples: 16000 * 280 = 4,480,000, at which loop calls
         * onAutoStop.
         */
        const val MAX_SECONDS = 280
    }

    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val stop = AtomicBoolean(false)
    private var thread: Thread? = null
    /**
     * Written by the recording thread and drained by finish(), so both sides touch it only inside
     * synchronized(chunks).
     */
    private val chunks = ArrayList<FloatArray>()
    @Volatile private var total = 0
    /**
     * Set only when setCommunicationDevice succeeds, so release() clears a device only after this
     * class set it.
     */
    private var commSet = false

    // 本次录音实际走的麦克风
    @Volatile var micLabel = ""
        private set
    // 出错信息
    @Volatile var error: String? = null
        private set

    /**
     * Becomes false once finish() sets thread to null or the loop exits.
     */
    val running: Boolean get() = thread?.isAlive == true

    private data class Opened(val rec: AudioRecord, val rate: Int)

    /**
     * Tries four setups in order, 16k with VOICE_RECOGNITION, 16k with MIC, then 48k with each,
     * and returns the first that both initializes and starts recording. A SecurityException ends
     * the whole search; any other exception moves on to the next setup.
     */
    private fun open(): Opened? {
        val dev = MicInput.pick(am)
        // 蓝牙麦克风要先选为通信设备:先按类型和地址找,找不到再只按类型
        if (MicInput.isBluetooth(dev) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val comm = am.availableCommunicationDevices
            val want = comm.firstOrNull {
                it.type == dev!!.type && it.address == dev.address
            } ?: comm.firstOrNull { it.type == dev!!.type }
            if (want != null) commSet = runCatching { am.setCommunicationDevice(want) }.getOrDefault(false)
        }
        for (rate in intArrayOf(16000, 48000)) {
            for (src in intArrayOf(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                                   MediaRecorder.AudioSource.MIC)) {
                try {
                    val minBuf = AudioRecord.getMinBufferSize(rate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                    if (minBuf <= 0) continue
                    // The buffer size is in bytes, and 16-bit mono uses 2 bytes per sample, so
                    // rate bytes hold half a second.
                    val buf = maxOf(minBuf * 4, rate)   // 至少约 0.5s 缓冲
                    val r = AudioRecord(src, rate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, buf)
                    if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); continue }
                    if (dev != null) r.preferredDevice = dev
                    r.startRecording()
                    if (r.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                        r.release(); continue
                    }
                    // If asking for the routed device fails, the label falls back to the mic that
                    // was picked.
                    val effective = runCatching { r.routedDevice }.getOrNull() ?: dev
                    micLabel = MicInput.label(effective)
                    Log.i(TAG, "opened src=$src rate=$rate mic=$micLabel")
                    return Opened(r, rate)
                } catch (e: SecurityException) {
                    error = "没有麦克风权限，请打开「自己的语音输入」App 授权"
                    return null
                } catch (e: Exception) {
                    Log.w(TAG, "open failed src=$src rate=$rate", e)
                }
            }
        }
        if (error == null) error = "麦克风打不开（可能被别的 App 占用）"
        return null
    }

    // 打开麦克风,成功后拉起录音线程
    fun start(): Boolean {
        if (running) return true
        // Cleared before opening so samples and errors from an earlier take do not carry over.
        stop.set(false); chunks.clear(); total = 0; error = null
        // On failure, release() still undoes any Bluetooth routing that open() set.
        val o = open() ?: run { release(); return false }
        thread = Thread({ loop(o) }, "ime-rec").apply { priority = Thread.MAX_PRIORITY; start() }
        return true
    }

    private fun loop(o: Opened) {
        val rec = o.rec
        // The factor is 1 at 16 kHz and 3 at 48 kHz.
        val dec = Decimator(o.rate / 16000)
        // rate/20 samples is 800 at 16 kHz and 2400 at 48 kHz.
        val bytes = ShortArray(o.rate / 20)        // 50ms
        val f = FloatArray(bytes.size)
        try {
            while (!stop.get()) {
                val n = rec.read(bytes, 0, bytes.size)
                if (n <= 0) {
                    // A read of zero is retried, but negative error codes end the loop.
                    if (n < 0) { error = "麦克风读取出错 $n"; break }
                    continue
                }
                var peak = 0f
                for (i in 0 until n) { f[i] = bytes[i] / 32768f; peak = maxOf(peak, abs(f[i])) }
                val down = dec.process(f, n)
                synchronized(chunks) { chunks.add(down); total += down.size }
                onLevel(peak)
                if (total >= (16000 * MAX_SECONDS)) { onAutoStop(); break }
            }
        } finally {
            runCatching { rec.stop() }
            runCatching { rec.release() }
            release()
        }
    }

    private fun release() {
        if (commSet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            runCatching { am.clearCommunicationDevice() }
        commSet = false
    }

    // 只让录音线程退出
    fun requestStop() { stop.set(true) }

    // 收尾:停线程、拼样本,最多等录音线程 2s
    fun finish(): FloatArray {
        stop.set(true)
        // If the thread is still running after 2 s, the samples gathered so far are still copied
        // under the lock.
        runCatching { thread?.join(2000) }
        thread = null
        return synchronized(chunks) {
            val out = FloatArray(total)
            var p = 0
            for (c in chunks) { System.arraycopy(c, 0, out, p, c.size); p += c.size }
            chunks.clear(); total = 0
            out
        }
    }

    /**
     * Reads the volatile total without the lock, so the value is a live approximation while
     * recording.
     */
    fun seconds(): Float = total / 16000f
}
