package com.calvarel.shuru

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val t = 1709640000000L
    private val day = 86_400_000L

    private fun sent(ts: Long, text: String, audio: Boolean = false): Entry {
        val pend = Archive.pendingDir(app)
        val clips = if (!audio) emptyList() else {
            File(pend, "c$ts.wav").writeText("RIFF$ts")
            listOf(Clip("c$ts", ts, text, 1500, "local", ""))
        }
        return Archive.saveSent(Archive.root(app), pend, ts, "com.tencent.mm", "微信", text, "sendkey", ts, !audio, clips).first
    }

    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    private fun find(v: View, s: String): View? = if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), s) }
        else v.takeIf { (it as? TextView)?.text == s }

    private fun root(a: Activity) = a.window.decorView

    private fun waitFor(ok: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(10) }
        fail("timed out")
    }

    private fun confirmDelete() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    // the next share the screen starts: its zip's files by name
    private fun shared(a: Activity): Map<String, String> {
        var chooser: Intent? = null
        waitFor { shadowOf(a).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/zip", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val m = LinkedHashMap<String, String>()
        ZipInputStream(File(app.cacheDir, uri.path!!).inputStream()).use { z ->
            while (true) { val e = z.nextEntry ?: break; m[e.name] = z.readBytes().decodeToString() }
        }
        return m
    }

    private fun assertOrder(s: String, vararg parts: String) =
        assertEquals(parts.toList(), parts.sortedBy { p -> s.indexOf(p).also { assertTrue(p, it >= 0) } })

    @Test fun listsAndDeletes() {
        val a = sent(t, "早上好")
        sent(t + 60_000, "出门了")
        val b = sent(t + day + 1000, "晚安")
        val act = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        assertOrder(texts(root(act)).joinToString("\n"), "${b.day}（1 条）", "晚安", "${a.day}（2 条）",
            "${Archive.clock(a.ts)} · 微信 · 打字", "早上好", "出门了")

        (find(root(act), "出门了")!!.parent as View).performLongClick()
        confirmDelete()
        waitFor { "出门了" !in texts(root(act)) }
        assertEquals(listOf("早上好"), Archive.entries(app, a.day).map { Archive.text(it) })

        find(root(act), "删除这天")!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(listOf(b.day, a.day), Archive.days(app))
        find(root(act), "删除这天")!!.performClick()
        confirmDelete()
        waitFor { "晚安" !in texts(root(act)) }
        assertEquals(listOf(a.day), Archive.days(app))
        assertTrue("早上好" in texts(root(act)))
    }

    @Test fun exportsEverythingWithAudioAndUsage() {
        val a = sent(t, "有录音", audio = true)
        sent(t + day, "第二天")
        UsageStore(app).use {
            it.upsert(listOf(UsageSession("com.tencent.mm", "微信", t - 60_000, t + 30_000),
                UsageSession("com.android.settings", "设置", t + 30_000, 0),
                UsageSession("com.old", "早先", t - 3 * day, t - 2 * day)))
            it.addUnlocks(listOf(t + 1, t + 2, t - day))
        }
        val act = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        find(root(act), "导出 zip")!!.performClick()
        val zip = shared(act)
        val audio = "audio/${a.day}_${a.clips[0].audio}"
        assertEquals("RIFF$t", zip[audio])
        assertTrue(zip["README_给AI.md"]!!.contains("共 2 条"))
        assertOrder(zip["transcript.md"]!!, "- 音频：$audio", "有录音", "第二天")
        val usage = zip["usage.md"]!!
        assertTrue(usage.contains("解锁 2 次") && !usage.contains("早先"))
        assertOrder(usage, "进入 微信", "说（微信）：有录音", "离开 微信（停留 1 分 30 秒）", "进入 设置（还没离开）", "说（微信）：第二天")
    }

    @Test fun shareNewMarksUpload() {
        val old = sent(t, "旧的")
        sent(t + 1000, "新一", audio = true)
        val newest = sent(t + 5000, "新二")
        prefs.uploadedUntil = old.ts
        val c = Robolectric.buildActivity(HistoryActivity::class.java).setup()
        val act = c.get()
        fun share() = find(root(act), "分享新记录")!!.performClick()

        share()
        val zip = shared(act)
        assertOrder(zip["transcript.md"]!!, "新一", "新二")
        assertFalse(zip["transcript.md"]!!.contains("旧的") || zip["transcript.md"]!!.contains("音频："))
        assertTrue(zip.keys.none { it.startsWith("audio/") })
        assertEquals(old.ts, prefs.uploadedUntil)
        c.pause().resume()
        assertEquals(newest.ts, prefs.uploadedUntil)
        assertEquals(0L, act.pendingUntil)

        prefs.uploadAudio = true
        prefs.uploadedUntil = old.ts - 1
        share()
        assertEquals(1, shared(act).keys.count { it.startsWith("audio/") })
        c.pause().resume()

        // nothing new: the mark moves to the export's time
        val before = System.currentTimeMillis()
        share()
        assertEquals(setOf("transcript.md", "README_给AI.md", "usage.md"), shared(act).keys)
        c.pause().resume()
        assertTrue(prefs.uploadedUntil >= before)

        // an export of older entries never moves it back
        val mark = prefs.uploadedUntil
        act.lifecycleScope.launch {
            UploadCoroutine(ProgressDialog(act), act, listOf(old), "旧", t, false, UsageExport(act, listOf(old))).execute()
        }
        shared(act)
        c.pause().resume()
        assertEquals(mark, prefs.uploadedUntil)

        // a share that can't start leaves the mark alone
        sent(mark + 1000, "再一条")
        shadowOf(app).checkActivities(true)
        share()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("打不开分享") == true }
        assertEquals(0L, act.pendingUntil)
        c.pause().resume()
        assertEquals(mark, prefs.uploadedUntil)
    }
}
