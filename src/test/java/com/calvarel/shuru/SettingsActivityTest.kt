package com.calvarel.shuru

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.calvarel.shuru.stub.CloudServer
import com.calvarel.shuru.stub.FriendArchiveProvider
import com.calvarel.shuru.stub.installUpdateRoutes
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = CloudServer()

    @Before fun up() { System.setProperty("shuru.cloud", server.base) }
    @After fun down() { server.close(); System.clearProperty("shuru.cloud") }

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The screen with the model in place (sparse files of the checked sizes), so no download starts. */
    private fun screen(): SettingsActivity {
        RandomAccessFile(ModelPack.modelFile(app.filesDir), "rw").use { it.setLength(ModelFetch.MODEL.size) }
        RandomAccessFile(ModelPack.tokensFile(app.filesDir), "rw").use { it.setLength(ModelFetch.TOKENS.size) }
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { a -> until { a.tvLex.text.isNotEmpty() } }
    }

    private fun Activity.view(label: String): TextView {
        fun find(v: View): TextView? = if (v is TextView && v.text.startsWith(label)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(window.decorView)!!
    }

    private fun dialogSays(text: String) =
        until { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } == text }

    private fun cacheUri(name: String, b: ByteArray) = ShareProvider.uriFor(app, File(app.cacheDir, name).apply { writeBytes(b) })

    @Test fun pickedFilesAreImportedWithModelInPlace() {
        val a = screen()
        assertEquals("本机识别模型：已就绪", a.tvModel.text.toString())
        a.view("导入模型文件").performClick()
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The official model's size, but not its content: read to its end, judged by hash and ignored.
        val big = File(app.cacheDir, "model.int8.onnx").apply { RandomAccessFile(this, "rw").use { it.setLength(ModelPack.OFFICIAL[0].size) } }
        val data = Intent().apply {
            clipData = ClipData.newRawUri("", cacheUri("notes.txt", "hi".toByteArray())).apply {
                addItem(ClipData.Item(cacheUri("b.bin", ByteArray(9)))); addItem(ClipData.Item(ShareProvider.uriFor(app, big)))
            }
        }
        // A pending frame holds a sync barrier on the main queue; the report must still land after every progress line.
        val queue = Looper.getMainLooper().queue
        val barrier = ReflectionHelpers.callInstanceMethod<Int>(queue, "postSyncBarrier")
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data)
        until { a.lifecycleScope.coroutineContext.job.children.none() }
        ReflectionHelpers.callInstanceMethod<Unit>(queue, "removeSyncBarrier", ClassParameter.from(Int::class.javaPrimitiveType, barrier))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.tvModel.text.toString(), a.tvModel.text.startsWith("✅"))
        assertTrue(a.tvModel.text.contains("（已忽略）：\n• notes.txt\n• b.bin\n• model.int8.onnx\n"))
        assertEquals("本机识别模型：已就绪", ModelPack.status(app.filesDir))
        var last = 0L
        assertNull(ModelPack.stage(app.filesDir, big::inputStream, big.length()) { last = it })
        assertEquals(big.length(), last)
        big.delete()
    }

    @Test fun importJudgesByContentAndLeavesStatus() {
        val files = listOf("tokens.txt" to ModelFetch.TOKENS.size.toInt(), "a.txt" to 3).map { (n, size) -> File(app.cacheDir, n).apply { writeBytes(ByteArray(size)) } }
        val r = ModelPack.importUris(app, files.map { Uri.fromFile(it) }, {})
        assertTrue(r, r.startsWith("\n不是模型文件或内容不完整（已忽略）：\n• tokens.txt\n• a.txt\n"))
        assertTrue(r.endsWith("\n本机识别模型：未导入"))
        assertEquals(0, ModelPack.stagingDir(app.filesDir).list()!!.size)
    }

    @Test fun fetchOneResumesAndRefusesBadBodies() {
        val dir = app.filesDir
        val body = Random(1).nextBytes(5000)
        server.files["m"] = body
        server.files["big"] = ByteArray(7000)
        val spec = ModelFetch.RemoteFile("m.bin", 5000, sha(body))
        val part = File(ModelPack.modelDir(dir), "m.bin.part").apply { writeBytes(body.copyOf(1200)) }
        ModelFetch.fetchOne(dir, spec, server.url("m")) { _, _ -> }
        assertEquals(listOf("/files/m bytes=1200-"), server.requests)
        assertArrayEquals(body, File(ModelPack.modelDir(dir), "m.bin").readBytes())
        assertFalse(part.exists())
        fun fails(s: ModelFetch.RemoteFile, file: String) =
            assertThrows(IOException::class.java) { ModelFetch.fetchOne(dir, s, server.url(file)) { _, _ -> } }.message
        assertEquals("校验失败", fails(spec.copy(destName = "w.bin", sha256 = sha(ByteArray(1))), "m"))
        assertFalse(File(ModelPack.modelDir(dir), "w.bin.part").exists())
        assertEquals("文件比预期的大", fails(spec.copy(destName = "b.bin"), "big"))
        assertFalse(File(ModelPack.modelDir(dir), "b.bin").exists())
    }

    @Test fun updateCheckInstallsLexiconAndStartsInstaller() {
        val apk = Random(2).nextBytes(3000)
        server.installUpdateRoutes(21, "0.2.1", apk, """{"terms":["Robolectric"],"corrections":{"安卓":"Android"}}""", "lex-2", "修了一些问题")
        val a = screen()
        a.view("检查更新").performClick()
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("已学会 1 个常用词、1 条纠错（lex-2）\n词库已更新到 lex-2\n发现新版本 0.2.1（当前 0.2.0）", a.tvLex.text.toString())
        assertEquals("lex-2", Prefs(app).lastLexiconVersion)
        assertTrue(Prefs(app).lastUpdateCheck > 0)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { a.tvLex.text.endsWith("\n正在调起系统安装") }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, i.flags)
        val f = File(app.cacheDir, "update/shuru-0.2.1.apk")
        assertEquals(ShareProvider.uriFor(app, f), i.data)
        assertArrayEquals(apk, f.readBytes())
    }

    @Test fun sameVersionIsNoUpdateAndWrongHashIsRefused() {
        server.installUpdateRoutes(20, "0.2.0", ByteArray(100), "{}", "lex-1")
        Prefs(app).lastLexiconVersion = "lex-1"
        val r = Updater.check(app)
        assertEquals(Updater.Result(false, "已是最新版本（0.2.0）", null, ""), r)
        assertEquals(listOf("/api/update"), server.requests)
        val bad = Updater.Apk(21, "0.2.1", server.url("shuru-0.2.0.apk"), 100, sha(ByteArray(1)))
        assertEquals("安装包校验失败", assertThrows(IOException::class.java) { Updater.downloadAndInstall(app, bad) }.message)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(File(app.cacheDir, "update/shuru-0.2.1.apk").exists())
    }

    private fun friendInstalled() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = FriendImport.FRIEND_PKG })

    @Test fun friendImportCopiesAudioSkipsRepeatsAndRepairs() {
        friendInstalled()
        shadowOf(app).grantPermissions(FriendImport.PERMISSION)
        FriendArchiveProvider.root = File(app.filesDir, "friend")
        Robolectric.setupContentProvider(FriendArchiveProvider::class.java, FriendImport.AUTHORITY)
        for (i in 0..1) Entry(File(FriendArchiveProvider.root, "2024-05-01"), "e$i").apply {
            kind = "sent"; ts = 1714550400000L + i; committed = "第${i}条"; audio = "e$i.wav"
            clips.add(Entry.ClipRef("e$i-c.wav", 500, "local", "", committed))
            save(); File(dir, audio).writeBytes(byteArrayOf(1, i.toByte())); File(dir, "e$i-c.wav").writeBytes(byteArrayOf(2, i.toByte()))
        }
        Entry(File(Archive.root(app), "misc"), "old").apply { kind = "sent"; ts = 1714000000000L; committed = "旧的"; save() }
        val a = screen()
        a.view("从朋友版导入").performClick()
        dialogSays("已导入 2 条，跳过重复 0 条。\n已把之前放错位置的 1 条归到正确日期，可在记录页查看。")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(HistoryActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val all = Archive.all(app)
        assertEquals(listOf("旧的", "第0条", "第1条"), all.map { it.committed }.sorted())
        assertFalse(File(Archive.root(app), "misc").exists())
        for (i in 0..1) assertEquals(listOf(listOf(1, i), listOf(2, i)),
            all.first { it.committed == "第${i}条" }.audioFiles().map { f -> f.readBytes().map { it.toInt() } })
        a.view("从朋友版导入").performClick()
        dialogSays("已导入 0 条，跳过重复 2 条。")
        assertEquals(3, Archive.all(app).size)
    }

    @Test fun friendImportWithoutProviderOrPermission() {
        friendInstalled()
        assertEquals(FriendImport.MSG_NO_PROVIDER, FriendImport.importFromFriend(app).message())
        FriendArchiveProvider.root = File(app.filesDir, "friend")
        Robolectric.setupContentProvider(FriendArchiveProvider::class.java, FriendImport.AUTHORITY)
        shadowOf(app).denyPermissions(FriendImport.PERMISSION)
        assertEquals(FriendImport.MSG_NO_PERMISSION, FriendImport.importFromFriend(app).message())
    }

    @Test fun lexiFlowButtonHandsOverOneBatch() {
        val file = File(app.filesDir, "lexiflow-queue.json")
        LexiFlow.Queue(file).add((1..25).map { LexiFlow.Word("word$it", "", 0) })
        val cn = ComponentName(LexiFlow.PKG, "${LexiFlow.PKG}.AddWord")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = LexiFlow.PKG })
            addActivityIfNotPresent(cn)
            addIntentFilterForActivity(cn, IntentFilter(LexiFlow.ACTION_ADD_WORD).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val a = screen()
        until { a.view("交给 LexiFlow").text.contains("待发 25 个") }
        a.view("交给 LexiFlow").performClick()
        until { a.view("交给 LexiFlow").text.contains("待发 5 个") }
        assertEquals((1..20).map { "word$it" }.toSet(), generateSequence { shadowOf(a).nextStartedActivity }.map { it.getStringExtra("word") }.toSet())
        assertEquals((21..25).map { "word$it" }, LexiFlow.Queue(file).list().map { it.word })
    }
}
