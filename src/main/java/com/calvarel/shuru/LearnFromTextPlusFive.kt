/*
 * Function object that simply returns the sum of both Int arguments.
 */
package com.calvarel.shuru

object LearnFromTextPlusFive : (Int, Int) -> Int {
     override fun invoke(a: Int, b: Int) = a + b
}
