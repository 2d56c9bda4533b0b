package com.calvarel.shuru

import android.app.usage.UsageEvents
import android.os.Build

object UsageParse {
  // A foreground for the app that is already current is treated as the same visit, not a new one.
  // A background only becomes the end of a session once it is confirmed: by a foreground of another
  // app, by the screen going off, or by no foreground showing up within GRACE_MS.
  private const val GRACE_MS = 2000L
  const val WECHAT = "com.tencent.mm"

  // Keep compatibility with devices that emit MOVE_TO_FOREGROUND, while accepting
  // the ACTIVITY_RESUMED event on Android 10+.
  fun isFg(type: Int) =
    type == UsageEvents.Event.MOVE_TO_FOREGROUND ||
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
      type == UsageEvents.Event.ACTIVITY_RESUMED

  fun isBg(type: Int) = type == UsageEvents.Event.MOVE_TO_BACKGROUND ||
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
      (type == UsageEvents.Event.ACTIVITY_PAUSED ||
        type == UsageEvents.Event.ACTIVITY_STOPPED)

  fun isScreenOff(type: Int) = type == UsageEvents.Event.SCREEN_NON_INTERACTIVE ||
    type == UsageEvents.Event.KEYGUARD_SHOWN
  fun isUnlock(type: Int) = type == UsageEvents.Event.KEYGUARD_HIDDEN

  // Re-derive sessions from a list of events, chaining onto `initial` (a session that was left open),
  // so the chain state is carried forward from it.
  fun sessions(
    events: List<RawUsageEvent>,
    now: Long,
    initial: UsageSession? = null
  ): List<UsageSession> {
    val out = mutableListOf<UsageSession>()
    // Only an open initial session is carried on; a closed one starts the chain empty.
    var current = initial?.takeIf { it.open }
    var pauseStart = -1L
    var pausePkg = ""
    fun closeAt(end: Long) {
      current?.let {
        // maxOf keeps end at or after start when an event predates the carried-over session, so
        // dur never goes negative.
        out.add(it.copy(end = maxOf(end, it.start)))
        current = null
        pauseStart = -1L
        pausePkg = ""
      }
    }
    fun flushPause() {
      // A confirmed pause ends the session at the background time, not at the event that confirmed
      // it.
      if (current != null && pauseStart > 0 && pausePkg == current!!.pkg) closeAt(pauseStart)
      pauseStart = -1L
      pausePkg = ""
    }
    // Sorted so a pause is confirmed in time order; sortedBy is stable, so equal timestamps keep
    // input order.
    for (e in events.sortedBy { it.ts }) {
      if (isFg(e.type) && e.pkg.isNotEmpty()) {
        when {
          current?.pkg == e.pkg -> {
            pauseStart = -1L
            pausePkg = ""
            continue
          } // duplicate/resume
          pauseStart > 0 -> flushPause() // confirmed leave, then open new
          // With no logged background, the previous session ends at the new foreground's time.
          current != null -> closeAt(e.ts) // fast switch, no logged background
        }
        current = UsageSession(e.pkg, e.pkg, e.ts, 0L)
      } else if (isBg(e.type) && e.pkg.isNotEmpty()) {
        // A background for any other package is ignored.
        if (current?.pkg == e.pkg) {
          pauseStart = e.ts
          pausePkg = e.pkg
        }
      } else if (isScreenOff(e.type)) {
        if (pauseStart > 0) flushPause() else current?.let { closeAt(e.ts) }
      }
    }
    // still-pending background with no following foreground, old enough to settle → real leave
    if (pauseStart > 0 && now - pauseStart > GRACE_MS) flushPause()
    current?.let { out.add(it) } // a fresh or still-open session shows as ongoing (end == 0)
    return out
  }

  // unlock timestamps (one per unlock, dedup)
  fun unlocks(events: List<RawUsageEvent>) =
    events.filter { isUnlock(it.type) }.map { it.ts }.distinct().sorted()

  fun formatDur(ms: Long): String {
    // Negative input shows as 0 秒. Example: 3725000 ms gives "1 小时 2 分"; 125000 ms gives "2 分钟",
    // since under 10 leftover seconds are dropped.
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600
    val m = s % 3600 / 60
    val r = s % 60
    return when {
      h > 0 && m > 0 -> "$h 小时 $m 分"
      h > 0 -> "$h 小时"
      m > 0 && r >= 10 -> "$m 分 $r 秒"
      m > 0 -> "$m 分钟"
      else -> "$r 秒"
    }
  }
}
