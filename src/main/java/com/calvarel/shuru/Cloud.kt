/*
 * Network helpers. online reports whether the active network has internet capability that the
 * system has validated. transcribe is disabled and always throws CloudError, an IOException, so
 * callers that handle I/O failures also catch it.
 */
package com.calvarel.shuru

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import java.io.IOException

object Cloud {
    private const val UA = "Mozilla/5.0 (Linux; Android 14; vivo X100 Pro) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36 ZijideShuru/0.1"

    private fun token(): String = String(Base64.decode("", Base64.NO_WRAP), Charsets.UTF_8)

    fun online(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, yields false.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    class CloudError(msg: String) : IOException(msg)

    // 云端识别未启用:总是抛 CloudError。
    fun transcribe(wav16k: ByteArray, context: String, connectMs: Int, readMs: Int): String {
        throw CloudError("未启用云端识别")
    }
}
