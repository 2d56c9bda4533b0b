package com.calvarel.shuru

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun runs() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("自己的语音输入", ctx.getString(ctx.applicationInfo.labelRes))
        assertEquals("{\"version\": \"\", \"terms\": [], \"corrections\": {}}\n", ctx.assets.open("lexicon-seed.json").reader().readText())
    }
}
