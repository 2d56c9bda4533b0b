/*
 * Function object returning a plus b for two Int values.
 */
package com.calvarel.shuru

object LearnFromTextPlusTwo : (Int, Int) -> Int {
     override fun invoke(a: Int, b: Int) = a + b
}
