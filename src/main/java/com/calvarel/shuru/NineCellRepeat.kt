/*
 * Same loop as KeyRepeat: runs onClick, then reschedules itself on ime.main every 60 ms.
 */
package com.calvarel.shuru

internal class NineCellRepeat(
    private val onClick: () -> Unit,
    private val ime: ShuruIme,
) : Runnable {
    override fun run() {
        onClick()
        ime.main.postDelayed(this, 60L)
    }
}
