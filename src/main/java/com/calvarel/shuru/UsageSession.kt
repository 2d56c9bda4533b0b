package com.calvarel.shuru

// One continuous stretch of time in a single foreground app. end <= 0 means it may still be open.
data class UsageSession(val pkg: String, val label: String, val start: Long, val end: Long) {
  val open get() = end <= 0L
  /**
   * dur is 0 while open; durUntil(now) gives the running length.
   */
  val dur get() = if (open) 0L else (end - start).coerceAtLeast(0)
  fun durUntil(now: Long): Long = ((if (open) now else end) - start).coerceAtLeast(0)
}
