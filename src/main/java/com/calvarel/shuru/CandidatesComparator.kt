/*
 * Orders numbers by descending integer value, truncating each with toInt first.
 */
package com.calvarel.shuru

import kotlin.comparisons.compareValues

class CandidatesComparator : Comparator<Number> {
     override fun compare(
          sort1: Number,
          sort2: Number,
     ) = -compareValues(sort1.toInt(), sort2.toInt())
}
