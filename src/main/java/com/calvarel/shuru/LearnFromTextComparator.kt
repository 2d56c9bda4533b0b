/*
 * Orders map entries by their Int value, largest first, ignoring keys.
 */
package com.calvarel.shuru

import kotlin.comparisons.compareValues

class LearnFromTextComparator : Comparator<Map.Entry<*, Int>> {
     override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>) =
          -compareValues(a.value, b.value)
}
