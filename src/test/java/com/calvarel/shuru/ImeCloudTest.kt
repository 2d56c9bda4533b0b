package com.calvarel.shuru

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.calvarel.shuru.stub.CloudServer
import com.calvarel.shuru.stub.installAnalyzeRoutes
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ImeCloudTest {
    @Test fun asksOnceCachesAndPausesAfterAFailure() {
        val ctx = RuntimeEnvironment.getApplication()
        val server = CloudServer().apply { installAnalyzeRoutes() }
        System.setProperty("shuru.cloud", server.base)
        try {
            val prefs = Prefs(ctx).apply { deviceToken = "test-token"; imeCloud = true }
            val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            assertTrue(ImeCloud.usable(ctx, prefs))
            val got = LinkedBlockingQueue<List<String>>()
            val k = ImeCloud.key("nihaoshijie", "前文")
            val syls = listOf("ni", "hao", "shi", "jie")
            ImeCloud.request(prefs, k, syls, listOf("你好", "世界", "你"), "前文") { got.put(it) }
            assertEquals(listOf("你好世界"), got.poll(5, TimeUnit.SECONDS))
            assertEquals(listOf("你好世界"), ImeCloud.cached(k))
            ImeCloud.request(prefs, k, syls, listOf("你好"), "前文") { got.put(it) }
            assertNull(got.poll(300, TimeUnit.MILLISECONDS))
            assertEquals(1, server.requests.count { it == "/api/ime" })

            server.close()
            val k2 = ImeCloud.key("nihao", "")
            ImeCloud.request(prefs, k2, listOf("ni", "hao"), listOf("你好"), "") { got.put(it) }
            assertEquals(emptyList<String>(), got.poll(5, TimeUnit.SECONDS))
            assertEquals(emptyList<String>(), ImeCloud.cached(k2))
            assertFalse(ImeCloud.usable(ctx, prefs))
        } finally {
            server.close()
            System.clearProperty("shuru.cloud")
        }
    }
}
