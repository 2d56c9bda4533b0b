/*
 * Forwards each touch to handleTouch with the bar and shared Ref holders, so values written during
 * one event carry over to the next.
 */
package com.calvarel.shuru

import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class ShuruTouchListener(
    private val bar: LinearLayout,
    private val rawX: Ref.FloatRef,
    private val rawY: Ref.FloatRef,
    private val offX: Ref.IntRef,
    private val offY: Ref.IntRef,
    private val ime: ShuruIme,
) : View.OnTouchListener {
    /**
     * handleTouch's result decides whether this touch event is consumed.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean =
        handleTouch(bar, rawX, rawY, offX, offY, ime, view, event)
}
