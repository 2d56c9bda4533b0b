package com.calvarel.shuru

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMain {
    private fun shot(name: String, v: View) {
        if (v.width == 0) { v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); v.layout(0, 0, v.measuredWidth, v.measuredHeight) }
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/start").mkdirs()
        File("target/start/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (target/start/$name.png)")
        texts(v)
    }
    private fun texts(v: View) { if (v is TextView && v.text.isNotEmpty()) println("  " + v.text); if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i)) }

    @Test fun start() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        a.setContentView(TextView(a).apply { text = "自己的语音输入 测试"; textSize = 30f })
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        shot("probe", a.window.decorView)
    }
}
