/*
 * Function object returning the plain sum of its two Int arguments.
 */
package com.calvarel.shuru

object CommitLearnPlus : (Int, Int) -> Int {
     override fun invoke(a: Int, b: Int) = a + b
}
