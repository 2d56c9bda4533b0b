package com.calvarel.shuru

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 整数倍降采样：先低通（加窗 sinc FIR，截止在新采样率的一半），再每 factor 个取一个。
 * 滤波历史和取样相位跨调用保留，分块送入与一次送入结果相同。factor 1 原样通过。
 */
class Decimator(private val factor: Int) {
    private val taps: FloatArray = FloatArray(if (factor <= 1) 1 else 16 * factor + 1).also { h ->
        val m = h.size - 1
        if (m == 0) { h[0] = 1f; return@also }
        val fc = 0.5 / factor
        for (i in h.indices) {
            val x = i - m / 2.0
            val sinc = if (x == 0.0) 2 * fc else sin(2 * PI * fc * x) / (PI * x)
            h[i] = (sinc * (0.54 - 0.46 * cos(2 * PI * i / m))).toFloat()
        }
        val sum = h.sum()
        for (i in h.indices) h[i] /= sum
    }
    private val hist = FloatArray(taps.size)  // 环形缓冲：最近的输入
    private var pos = 0
    private var phase = 0

    fun process(samples: FloatArray, n: Int): FloatArray {
        if (factor <= 1) return samples.copyOf(n)
        val out = FloatArray((n + phase) / factor)
        var k = 0
        for (i in 0 until n) {
            hist[pos] = samples[i]
            pos = (pos + 1) % hist.size
            if (++phase == factor) {
                phase = 0
                var acc = 0f
                for (t in taps.indices) acc += taps[t] * hist[(pos + t) % hist.size]
                out[k++] = acc
            }
        }
        return out
    }
}
