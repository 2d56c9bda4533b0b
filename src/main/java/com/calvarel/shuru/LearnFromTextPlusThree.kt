/*
 * Two-argument function object adding its Int inputs and returning the total.
 */
package com.calvarel.shuru

object LearnFromTextPlusThree : (Int, Int) -> Int {
     override fun invoke(a: Int, b: Int) = a + b
}
