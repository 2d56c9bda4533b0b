package com.calvarel.shuru

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * 从系统「使用情况」收集前台会话和解锁，存进 UsageStore。
 * 每次只读水位线之后的事件（最多回看 7 天），上次没结束的会话接着算。
 */
object UsageSync {
    private const val MAX_BACK_MS = 7 * 24 * 3600_000L

    /** 「使用情况访问权限」已打开 */
    fun granted(ctx: Context): Boolean {
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= 29)
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        else @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun harvest(ctx: Context) {
        // 没有权限时系统给的是空事件：什么都不读，水位线不动，等打开权限后再回看
        if (!granted(ctx)) return
        val now = System.currentTimeMillis()
        UsageStore(ctx).use { store -> harvest(ctx, store, now) }
    }

    private fun harvest(ctx: Context, store: UsageStore, now: Long) {
        val from = maxOf(store.watermark(), now - MAX_BACK_MS)
        val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val events = ArrayList<RawUsageEvent>()
        val q = usm.queryEvents(from, now)
        val e = UsageEvents.Event()
        while (q.hasNextEvent()) {
            q.getNextEvent(e)
            events.add(RawUsageEvent(e.timeStamp, e.eventType, e.packageName ?: ""))
        }
        // 同一个包只查一次名字
        val labels = HashMap<String, String>()
        store.upsert(UsageParse.sessions(events, now, store.openSession()).map {
            it.copy(label = labels.getOrPut(it.pkg) { Archive.appLabel(ctx, it.pkg) })
        })
        store.addUnlocks(UsageParse.unlocks(events))
        store.setWatermark(now)
    }
}
