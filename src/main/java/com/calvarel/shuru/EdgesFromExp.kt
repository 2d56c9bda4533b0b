/*
 * Immutable value pairing a Double pen with an Int depth.
 */
package com.calvarel.shuru

data class EdgesFromExp(
     val pen: Double,
     val depth: Int,
)
