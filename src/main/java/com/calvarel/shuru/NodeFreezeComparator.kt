/*
 * Orders PinyinEngine entries by freq, so sorting puts the most frequent first.
 */
package com.calvarel.shuru

import kotlin.comparisons.compareValues

class NodeFreezeComparator : Comparator<PinyinEngine.Entry> {
     override fun compare(o1: PinyinEngine.Entry, o2: PinyinEngine.Entry): Int {
          return -compareValues(o1.freq, o2.freq)
     }

}
