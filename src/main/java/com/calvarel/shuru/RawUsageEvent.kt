/*
 * Immutable record holding a Long ts, an Int type and a pkg string.
 */
package com.calvarel.shuru

data class RawUsageEvent(val ts: Long, val type: Int, val pkg: String)
