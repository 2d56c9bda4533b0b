package com.calvarel.shuru

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class ShuruImeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var ime: ShuruIme
    private lateinit var bar: LinearLayout

    private fun start() {
        ime = Robolectric.buildService(ShuruIme::class.java).create().get()
        bar = ime.onCreateInputView() as LinearLayout
    }

    private fun editor(text: String = "", pkg: String = "com.example.chat"): EditText {
        val et = EditText(act).apply { imeOptions = EditorInfo.IME_ACTION_SEND; setText(text); setSelection(text.length) }
        val ei = EditorInfo()
        val ic = et.onCreateInputConnection(ei)
        ei.packageName = pkg
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(ic, ei)
        return et
    }

    // 0 说话, 1 删除, 2 最近, 3 发送
    private fun key(i: Int): View = (bar.getChildAt(1) as LinearLayout).let { it.getChildAt(it.childCount - 4 + i) }

    private fun touch(v: View, action: Int, x: Float = 0f, y: Float = 0f) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun tapDel() { touch(key(1), MotionEvent.ACTION_DOWN); touch(key(1), MotionEvent.ACTION_UP) }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun until(c: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!c()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(10); idle() }
    }

    // 麦克风送 1 秒 0.3 幅度的正弦，之后静默
    private fun speak() {
        var n = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(b: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                if (n >= 16000) { Thread.sleep(5); return 0 }
                for (i in 0 until size) b[off + i] = (0.3 * 32767 * sin(2 * PI * 440 * (n + i) / 16000)).toInt().toShort()
                n += size
                return size
            }
        })
        key(0).performClick()
        until { (key(0) as TextView).text == "1.0秒" }
        key(0).performClick()
        assertEquals("说话", (key(0) as TextView).text)
    }

    private fun status() = (bar.getChildAt(0) as TextView).text.toString()
    private fun sent() = Archive.all(app).map { "${it.trigger}:${it.committed}:${it.typed}" }

    @Test fun voiceRoundCommitsAndSendArchivesItsAudio() {
        RandomAccessFile(ModelPack.modelFile(app.filesDir), "rw").use { it.setLength(239_233_841L) }
        RandomAccessFile(ModelPack.tokensFile(app.filesDir), "rw").use { it.setLength(315_894L) }
        // 编码器坏掉时录音存成 wav
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(64, 64, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(i: ByteBuffer, o: ByteBuffer) {}
            override fun onConfigured(f: MediaFormat, s: Surface?, c: MediaCrypto?, flags: Int) = throw IllegalStateException()
        }))
        start()
        val et = editor()
        var action = -1
        et.setOnEditorActionListener { _, a, _ -> action = a; true }
        speak()
        until { et.text.isNotEmpty() }
        assertEquals("说了1.0秒", et.text.toString())
        assertEquals("", status())
        key(3).performClick()
        assertEquals(EditorInfo.IME_ACTION_SEND, action)
        val e = Archive.all(app).single()
        assertEquals(listOf("sendkey", "com.example.chat", "说了1.0秒", "说了1.0秒"), listOf(e.trigger, e.pkg, e.committed, e.recognized))
        val audio = e.audioFiles().single()
        assertEquals(44L + 32000, audio.length())
        assertEquals("RIFF", String(audio.readBytes(), 0, 4))
        assertEquals(1000L, e.clips.single().durMs)
        assertEquals(0, Archive.pendingDir(app).list()!!.size)
    }

    @Test fun emptyResultShowsNoteAndCommitsNothing() {
        start()
        val et = editor()
        speak()
        until { status() != "识别中…" }
        assertEquals("只用本机识别，且还没导入本机识别模型", status())
        assertEquals("", et.text.toString())
        assertEquals(0, Archive.pendingDir(app).list()!!.size)
    }

    @Test fun clearedAndLeaveArchiveByTheRules() {
        start()
        var et = editor("a")
        tapDel()
        ime.onUpdateSelection(1, 1, 0, 0, -1, -1)
        assertEquals(listOf<String>(), sent())   // 自己删空不算发出
        et = editor("hello wonderful world")
        tapDel()
        et.setText("")
        ime.onUpdateSelection(20, 20, 0, 0, -1, -1)
        assertEquals(listOf("cleared:hello wonderful worl:true"), sent())
        assertEquals(listOf("wonderful", "worl"), LexiFlow.Queue(File(app.filesDir, "lexiflow-queue.json")).list().map { it.word })
        editor("abc")
        tapDel()
        editor("xyz")   // 离开 "ab"：leaveCounts 关着不记
        prefs.leaveCounts = true
        tapDel()
        editor("qq")
        assertEquals(listOf("cleared:hello wonderful worl:true", "leave:xy:true"), sent())
        prefs.saveTyped = false
        tapDel()
        editor()
        assertEquals(2, sent().size)
    }

    @Test fun heldDeleteRepeatsAndStops() {
        start()
        val et = editor("0123456789")
        et.setSelection(2, 5)
        tapDel()
        assertEquals("0156789", et.text.toString())
        et.setSelection(7)
        touch(key(1), MotionEvent.ACTION_DOWN)
        assertEquals("015678", et.text.toString())
        idle(530)
        assertEquals("015", et.text.toString())
        touch(key(1), MotionEvent.ACTION_UP)
        idle(1000)
        assertEquals("015", et.text.toString())
    }

    @Test fun dragIsStoredAndRestored() {
        prefs.floating = true
        start()
        val handle = (bar.getChildAt(1) as LinearLayout).getChildAt(0)
        touch(handle, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(handle, MotionEvent.ACTION_MOVE, 20f, 130f)
        assertEquals(0f, bar.translationX)
        touch(handle, MotionEvent.ACTION_MOVE, 150f, 140f)
        touch(handle, MotionEvent.ACTION_UP, 150f, 140f)
        assertEquals(listOf(50f, 40f), listOf(prefs.floatX, prefs.floatY))
        start()
        assertEquals(listOf(50f, 40f), listOf(bar.translationX, bar.translationY))
    }

    @Test fun recentInputsAddInsertDelete() {
        start()
        val et = editor()
        val cm = app.getSystemService(ClipboardManager::class.java)!!
        cm.setPrimaryClip(ClipData.newPlainText("", "第一条"))
        cm.setPrimaryClip(ClipData.newPlainText("", "第二条"))
        fun stored() = ClipStore(File(app.filesDir, "clips.json")).list().map { it.text }
        val scroll = bar.getChildAt(2) as ScrollView
        val panel = scroll.getChildAt(0) as LinearLayout
        fun items() = (1 until panel.childCount).map { (panel.getChildAt(it) as TextView).text.toString() }
        key(2).performClick()
        assertEquals(listOf("第二条", "第一条"), items())
        panel.getChildAt(2).performClick()
        assertEquals("第一条", et.text.toString())
        assertEquals(View.GONE, scroll.visibility)
        key(2).performClick()
        panel.getChildAt(1).performLongClick()
        assertEquals(listOf("第一条"), items())
        assertEquals(listOf("第一条"), stored())
        panel.getChildAt(0).performClick()
        prefs.saveClipboard = false
        cm.setPrimaryClip(ClipData.newPlainText("", "第三条"))
        assertEquals(listOf("还没有最近输入"), items())
        assertEquals(listOf<String>(), stored())
    }
}
