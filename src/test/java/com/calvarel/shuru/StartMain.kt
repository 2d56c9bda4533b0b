/*
 * Drives the app end to end in one Robolectric test: it prepares preferences, model files of the
 * expected sizes, a friend package with a granted permission and one archived record, and a
 * loopback HTTP server whose address goes into the shuru.cloud system property. It then walks the
 * settings, keyboard, history and analysis screens in that order. Screens are driven through find
 * and click, which match views by their exact visible text, and through until, which polls a
 * condition while draining the main looper. Each screen ends in shot, which writes a PNG and
 * prints the visible texts.
 */
package com.calvarel.shuru

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.calvarel.shuru.stub.CloudServer
import com.calvarel.shuru.stub.FriendArchiveProvider
import com.calvarel.shuru.stub.installAnalyzeRoutes
import com.calvarel.shuru.stub.installUpdateRoutes
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The start (README): runs the program under Robolectric with the stand-in cloud server on loopback
 * and the friend build's provider, opens each screen and binds the keyboard to an editor; every
 * screen is saved as target/start/<n>.png and its texts are printed. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartMain {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs every task queued on the main looper; clicks and background results only take effect
     * once posted work is run here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms for up to 30 s, idling the main looper between tries so work posted from
     * other threads is delivered; check throws "timed out" once the deadline passes.
     */
    private fun until(c: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!c()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20); idle() }
    }

    /**
     * Depth-first search returning the first TextView whose text equals the label exactly, or
     * null, in which case click fails on the !! call.
     */
    private fun find(v: View, label: String): View? = if (v is TextView && v.text.toString() == label) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), label) } }

    private fun click(a: Activity, label: String) { find(a.window.decorView, label)!!.performClick(); idle() }

    /**
     * Collects non-blank texts in pre-order; a view that is not VISIBLE hides its whole subtree.
     */
    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v.visibility == View.VISIBLE) {
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        }
        return out
    }

    private fun shot(name: String, a: Activity) {
        idle()
        val content = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // When the content is a ScrollView its child is drawn instead, so the full scrollable
        // height is captured rather than only the viewport.
        val v = (content as? ScrollView)?.getChildAt(0) ?: content
        // Width is fixed to the window's decor width and height is left UNSPECIFIED, so the view
        // takes its natural height before layout gives it that size.
        v.measure(View.MeasureSpec.makeMeasureSpec(a.window.decorView.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        // Fills with white first so transparent areas do not come out black or empty in the PNG.
        b.eraseColor(Color.WHITE)
        v.draw(Canvas(b))
        File("target/start").mkdirs()
        File("target/start/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("\n== ${a.title} (target/start/$name.png)")
        texts(v).forEach { println("  $it") }
    }

    private fun dialog(): String {
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val msg = shadowOf(d).message.toString()
        d.dismiss()
        // Clearing the latest dialog makes the next until wait for a newly shown dialog, not this
        // one.
        ShadowAlertDialog.reset()
        return msg
    }

    @Test fun start() {
        val server = CloudServer().apply {
            installUpdateRoutes(21, "0.2.1", "新版安装包".toByteArray(),
                """{"version":"lex-2","terms":["Robolectric"],"corrections":{"萝卜":"Robolectric"}}""", "lex-2", "修了几个小问题")
            installAnalyzeRoutes()
        }
        // The server's address must be set before any activity or service is built.
        System.setProperty("shuru.cloud", server.base)
        Prefs(app).deviceToken = "start-device"
        // 识别模型：大小对得上 ModelPack.ready 的文件（权重本身拿不到）
        RandomAccessFile(ModelPack.modelFile(app.filesDir), "rw").use { it.setLength(239_233_841L) }
        RandomAccessFile(ModelPack.tokensFile(app.filesDir), "rw").use { it.setLength(315_894L) }
        // 朋友版：装在同一部手机上，有一条记录
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = FriendImport.FRIEND_PKG })
        shadowOf(app).grantPermissions(FriendImport.PERMISSION)
        // Must be assigned before the provider is queried, since root is lateinit and would throw.
        FriendArchiveProvider.root = File(app.cacheDir, "friend-archive")
        // Stored as a day folder holding the record, the layout the provider lists by day and then
        // by file name.
        Entry(File(FriendArchiveProvider.root, "2026-12-16"), "093000-000-s").apply {
            kind = "sent"; ts = 1_797_384_600_000L; pkg = "com.tencent.mm"; appLabel = "微信"
            committed = "朋友版里发过的一句话"; trigger = "sendkey"; save()
        }
        Robolectric.setupContentProvider(FriendArchiveProvider::class.java, FriendArchiveProvider.AUTHORITY)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        click(settings, "检查更新")
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        println("检查更新 → " + dialog())
        click(settings, "从朋友版导入")
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        println("从朋友版导入 → " + dialog())
        shot("1-settings", settings)

        // 键盘：绑到一个输入框上，说一句（麦克风送 1.5 秒正弦），再按发送
        val ime = Robolectric.buildService(ShuruIme::class.java).create().get()
        val kb = ime.onCreateInputView()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.title = "键盘（绑在一个输入框上）"
        val et = EditText(host).apply { imeOptions = EditorInfo.IME_ACTION_SEND }
        host.setContentView(LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            addView(et)
            addView(kb)
        })
        val ei = EditorInfo().apply { packageName = "com.example.chat" }
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(et.onCreateInputConnection(ei), ei)
        // Samples handed out so far; the reading thread advances it and until on the test thread
        // watches it.
        var n = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(b: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // After 24000 samples, 1.5 s at 16000 Hz, nothing more is returned and a 5 ms
                // sleep stops the reader from spinning.
                if (n >= 24000) { Thread.sleep(5); return 0 }
                // A 440 Hz sine at 0.3 of full scale; indexing by n + i keeps the phase continuous
                // across reads.
                for (i in 0 until size) b[off + i] = (0.3 * 32767 * sin(2 * PI * 440 * (n + i) / 16000)).toInt().toShort()
                n += size
                return size
            }
        })
        click(host, "说话")
        until { n >= 24000 }
        find(kb, "1.5秒")!!.performClick()
        // Waits until recognised text has been committed into the editor.
        until { et.text.isNotEmpty() }
        shot("2-keyboard", host)
        click(host, "发送")

        shot("3-history", Robolectric.buildActivity(HistoryActivity::class.java).setup().get())

        val analyze = Robolectric.buildActivity(AnalyzeActivity::class.java).setup().get()
        until { find(analyze.window.decorView, "精力花在哪") != null }
        click(analyze, "刷新分析")
        // Refresh is clicked only after the heading appears; the wait then lasts until a text
        // starting with the given prefix shows.
        until { texts(analyze.window.decorView).any { it.startsWith("刚生成") } }
        shot("4-analyze", analyze)
        server.close()
    }
}
