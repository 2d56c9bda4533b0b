package com.calvarel.shuru

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvarel.shuru.stub.CloudServer
import com.calvarel.shuru.stub.installAnalyzeRoutes
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnalyzeTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val wx = UsageParse.WECHAT
    private val all = Long.MAX_VALUE

    @Test fun harvestStoresSessionsAndUnlocksAndChainsTheOpenOne() {
        for (m in listOf(AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ALLOWED)) {
            shadowOf(ctx.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, m)
            assertEquals(m == AppOpsManager.MODE_ALLOWED, UsageSync.granted(ctx))
            // A visit before access is granted reads nothing and leaves the watermark, so the earlier events added below still count.
            if (m == AppOpsManager.MODE_IGNORED) UsageSync.harvest(ctx)
        }
        val usm = shadowOf(ctx.getSystemService(UsageStatsManager::class.java))
        val t = System.currentTimeMillis() - 3600_000
        usm.addEvent("x.old", t - 8 * 24 * 3600_000L, Event.ACTIVITY_RESUMED)
        usm.addEvent("android", t, Event.KEYGUARD_HIDDEN)
        usm.addEvent(ctx.packageName, t + 1000, Event.ACTIVITY_RESUMED)
        usm.addEvent(ctx.packageName, t + 60_000, Event.ACTIVITY_PAUSED)
        usm.addEvent(wx, t + 61_000, Event.ACTIVITY_RESUMED)
        UsageSync.harvest(ctx)
        val store = UsageStore(ctx)
        assertEquals(listOf(UsageSession(ctx.packageName, "自己的语音输入", t + 1000, t + 60_000),
            UsageSession(wx, wx, t + 61_000, 0)), store.sessionsBetween(0, all))
        assertEquals(listOf(t), store.unlocksBetween(0, all))
        assertEquals(1, Analyze.build(ctx, 7).unlocks)

        val off = System.currentTimeMillis() + 1
        usm.addEvent("android", off, Event.SCREEN_NON_INTERACTIVE)
        Thread.sleep(10)
        UsageSync.harvest(ctx)
        assertEquals(UsageSession(wx, wx, t + 61_000, off), store.sessionsBetween(0, all).drop(1).single())
    }

    private fun at(h: Int, m: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, -1); set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun said(ts: Long, label: String, text: String) =
        Archive.newEntry(ctx, ts, "sent").apply { appLabel = label; committed = text; save() }

    @Test fun reportLeavesNoiseOutAndFindsHookHoursAndSpeechNearWechat() {
        shadowOf(ctx.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "x.home"; name = "x.home.L" } })
        fun s(pkg: String, h: Int, m: Int, h2: Int, m2: Int) = UsageSession(pkg, pkg, at(h, m), at(h2, m2))
        val store = UsageStore(ctx)
        store.upsert(listOf(s("x.home", 9, 0, 9, 5), s("com.android.systemui", 9, 5, 9, 7),
            s(wx, 9, 50, 10, 20), s("x.app", 10, 20, 10, 30), s(wx, 21, 0, 21, 5), s("x.app", 22, 0, 22, 1)))
        store.addUnlocks(listOf(at(9, 0), at(21, 0)))
        said(at(10, 24), "微信", "在吗")
        said(at(13, 0), "备忘录", "好的")
        said(at(14, 0), "备忘录", "")

        val r = Analyze.build(ctx, 7)
        assertEquals(2, r.unlocks)
        assertEquals(420, r.noiseSec)
        assertEquals(2760, r.activeSec)
        assertEquals(listOf(LocalReport.AppRow(wx, 2100, 2), LocalReport.AppRow("x.app", 660, 2)), r.topApps)
        assertEquals(listOf(2, 2100, 1800), listOf(r.wechatCount, r.wechatSec, r.wechatMaxSec).map { it.toInt() })
        assertTrue(r.wechatMaxAt, r.wechatMaxAt.endsWith(" 09:50"))
        assertEquals(listOf(HourStat(10, 1800, 1200, 0, 1), HourStat(9, 600, 600, 1, 1), HourStat(21, 300, 300, 1, 1)),
            r.hookHours)
        assertEquals(3, r.speechCount)
        assertEquals(listOf(SaidSample(Archive.clock(at(13, 0)), "备忘录", "好的", false),
            SaidSample(Archive.clock(at(10, 24)), "微信", "在吗", true)), r.speechSamples)
        assertFalse(Analyze.build(ctx, 1).hasAnyData())
    }

    private fun views(a: Activity): List<TextView> {
        val out = ArrayList<TextView>()
        fun walk(v: View) {
            if (v is TextView) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out
    }

    private fun waitFor(a: Activity, start: String): List<String> {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val t = views(a).map { it.text.toString() }
            if (t.any { it.startsWith(start) }) return t
            Thread.sleep(10)
        }
        throw AssertionError("no \"$start\" in ${views(a).map { it.text }}")
    }

    private fun refresh(a: Activity) = views(a).first { it.text == "刷新分析" }.performClick()

    @Test fun refreshButtonAsksTheCloudAndCachesTheRange() {
        val server = CloudServer().apply { installAnalyzeRoutes() }
        System.setProperty("shuru.cloud", server.base)
        try {
            Prefs(ctx).deviceToken = "test-token"
            said(System.currentTimeMillis() - 60_000, "微信", "你好")
            var a: Activity = Robolectric.buildActivity(AnalyzeActivity::class.java).setup().get()
            waitFor(a, "点右上角「刷新分析」")
            refresh(a)
            val analysis = waitFor(a, "刚生成（stub-analyze）").single { it.startsWith("近 7 天解锁 0 次") }
            assertTrue(analysis, analysis.endsWith("说了 1 句话，其中 0 句在微信前后。"))
            assertEquals(analysis, AnalyzeApi.loadCache(ctx, 7)!!.analysis)
            assertNull(AnalyzeApi.loadCache(ctx, 1))

            server.close()
            a = Robolectric.buildActivity(AnalyzeActivity::class.java).setup().get()
            assertTrue(waitFor(a, "上次分析：").contains(analysis))
            refresh(a)
            assertTrue(waitFor(a, "刷新失败：网络不通").contains(analysis))
            assertEquals(1, server.requests.count { it == "/api/analyze" })

            // A reply that comes back after the tab moved to 今天 is kept for its own range, off the 今天 panel.
            val gate = CountDownLatch(1)
            CloudServer().use { late ->
                late.route("/api/analyze") { ex -> gate.await()
                    CloudServer.json(ex, 200, """{"ok":true,"model":"m","analysis":"晚到的 7 天分析","error":""}""") }
                System.setProperty("shuru.cloud", late.base)
                refresh(a)
                views(a).first { it.text == "今天" }.performClick()
                waitFor(a, "今天 · 解锁")
                gate.countDown()
                val run = views(a).first { it.text == "刷新分析" }
                repeat(500) { if (!run.isEnabled) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
                assertTrue(run.isEnabled && views(a).none { it.text.startsWith("刚生成") })
                views(a).first { it.text == "近 7 天" }.performClick()
                assertTrue(waitFor(a, "上次分析：").contains("晚到的 7 天分析"))
            }
        } finally {
            server.close()
            System.clearProperty("shuru.cloud")
        }
    }
}
