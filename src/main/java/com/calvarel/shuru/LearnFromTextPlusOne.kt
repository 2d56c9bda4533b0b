/*
 * Function object whose result is the plain sum of two Ints.
 */
package com.calvarel.shuru

object LearnFromTextPlusOne : (Int, Int) -> Int {
     override fun invoke(a: Int, b: Int) = a + b
}
