// Stand-in for the cloud service's update manifest (GET /api/update), used by the start and the
// tests only: the APK and the lexicon JSON given here go into the server's `files`, and each
// manifest request is answered with their addresses and the size and SHA-256 of the bytes those
// addresses serve at that moment.
package com.calvarel.shuru.stub

import java.security.MessageDigest
import org.json.JSONObject

fun CloudServer.installUpdateRoutes(
    versionCode: Int, versionName: String, apkBytes: ByteArray,
    lexiconJson: String, lexiconVersion: String, notes: String = "",
) {
    val apkName = "shuru-$versionName.apk"
    val lexName = "lexicon-$lexiconVersion.json"
    files[apkName] = apkBytes
    files[lexName] = lexiconJson.toByteArray(Charsets.UTF_8)
    route("/api/update") { ex ->
        val apk = files.getValue(apkName)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        CloudServer.json(ex, 200, JSONObject()
            .put("versionCode", versionCode).put("versionName", versionName)
            .put("apkUrl", url(apkName)).put("apkSize", apk.size).put("apkSha256", sha)
            .put("notes", notes)
            .put("lexiconVersion", lexiconVersion).put("lexiconUrl", url(lexName))
            .toString())
    }
}
