package com.calvarel.shuru

import java.io.File
import java.io.RandomAccessFile
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun tone(sec: Double, amp: Float, hz: Double = 440.0, rate: Int = 16000) =
        FloatArray((sec * rate).toInt()) { (amp * sin(2 * PI * hz * it / rate)).toFloat() }

    private fun peak(s: FloatArray) = s.maxOf { abs(it) }

    @Test fun archiveKeepsOnlySurvivingClipsAudio() {
        val ts = 1_700_000_000_000L
        val pending = Archive.pendingDir(ctx)
        File(pending, "c1.wav").writeText("a1")
        File(pending, "c2.m4a").writeText("a2")
        val clips = listOf(Clip("c1", ts - 5000, "今天天气很好", 1200, "local", "手机麦克风"),
            Clip("c2", ts - 3000, "完全不相关的一句", 900, "local", "手机麦克风"))
        val (e, deleted) = Archive.saveSent(Archive.root(ctx), pending, ts, "com.x", "X", "今天天气很好，出去走走",
            "sendkey", ts - 6000, true, clips)
        assertEquals(1, deleted)
        assertFalse(File(pending, "c1.wav").exists() || File(pending, "c2.m4a").exists())
        val old = Archive.newEntry(ctx, ts + 1000, "voice").apply { recognized = "旧的"; save() }
        val back = Archive.entries(ctx, e.day)
        assertEquals(listOf(e.id, old.id), back.map { it.id })
        val sent = back[0]
        assertEquals("今天天气很好", sent.recognized)
        assertEquals(listOf("${e.id}-1.wav"), sent.audioFiles().map { it.name })
        assertEquals("a1", sent.audioFiles()[0].readText())
        assertEquals("手机麦克风", sent.clips.single().mic)
        assertTrue(Archive.entryMarkdown(sent, null).contains("按键盘发送键"))
        assertEquals(1, Archive.deleteOld(ctx))
        assertEquals(listOf(e.id), Archive.all(ctx).map { it.id })
    }

    @Test fun longRecordingIsCutByVadAndJoined() {
        RandomAccessFile(ModelPack.modelFile(ctx.filesDir), "rw").use { it.setLength(239_233_841L) }
        RandomAccessFile(ModelPack.tokensFile(ctx.filesDir), "rw").use { it.setLength(315_894L) }
        val speech = tone(2.0, 0.3f)
        val s = (0 until 10).map { speech + FloatArray(16000) }.reduce(FloatArray::plus)
        assertTrue(s.size > 25 * 16000)
        assertTrue(Recognizer.localDecode(ctx, s).matches(Regex("(说了[12]\\.\\d秒){10}")))
        val r = Recognizer.run(ctx, tone(1.0, 0.02f), Prefs(ctx))
        assertEquals(Recognizer.ENGINE_LOCAL, r.engine)
        assertEquals("说了1.0秒", r.text)
    }

    @Test fun runNotesTooShortAndMissingModel() {
        assertEquals("太短", Recognizer.run(ctx, tone(0.2, 0.3f), Prefs(ctx)).note)
        val r = Recognizer.run(ctx, tone(1.0, 0.3f), Prefs(ctx))
        assertEquals("", r.text)
        assertEquals("只用本机识别，且还没导入本机识别模型", r.note)
    }

    @Test fun decimatorAndBoost() {
        val d = Decimator(3)
        val low = tone(0.3, 0.5f, 1000.0, 48000)
        val out = d.process(low, 7200) + d.process(low.copyOfRange(7200, low.size), low.size - 7200)
        assertEquals(4800, out.size)
        assertEquals(0.5f, peak(out.copyOfRange(200, out.size)), 0.02f)
        val high = Decimator(3).process(tone(0.3, 0.5f, 12000.0, 48000), 14400)
        assertTrue(peak(high.copyOfRange(200, high.size)) < 0.05f)
        val raw = tone(0.1, 0.3f)
        assertTrue(Decimator(1).process(raw, 100).contentEquals(raw.copyOf(100)))
        assertEquals(0.4f, peak(AudioUtil.boostQuiet(tone(0.1, 0.05f))), 0.01f)
        assertSame(raw, AudioUtil.boostQuiet(raw))
    }

    @Test fun remoteLexiconIgnoresPendingCounts() {
        LexiconStore.installRemote(ctx, """{"version":"r1","terms":["Kotlin"],"corrections":{"科特林":"Kotlin"},"pending":{"甲乙\t丙丁":5}}""", "")
        LexiconStore.invalidate()
        val t = LexiconStore.table(ctx)
        assertTrue(t.pending.isEmpty())
        assertEquals("Kotlin", t.corrections["科特林"])
        assertTrue(LexiconStore.status(ctx).endsWith("（r1）"))
        assertEquals("我用Kotlin写", LexiconStore.apply(ctx, "我用科特林写"))
        // After learning, the next remote table drops what the old one brought and keeps what was learned.
        LexiconStore.learn(ctx, "", "我在学Rust")
        LexiconStore.installRemote(ctx, """{"version":"r2","terms":["Gradle"]}""", "")
        LexiconStore.invalidate()
        val t2 = LexiconStore.table(ctx)
        assertEquals(listOf(false, null, true, true),
            listOf("Kotlin" in t2.terms, t2.corrections["科特林"], "Rust" in t2.terms, "Gradle" in t2.terms))
    }
}
