/*
 * Process-wide counter that invalidate bumps; @Volatile makes reads see new values.
 */
package com.calvarel.shuru

object PinyinWarm {
     @Volatile
     var generation = 0

     fun invalidate() {
          generation++
     }
}
