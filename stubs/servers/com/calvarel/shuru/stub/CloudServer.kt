// Stand-in for the app's cloud service (update manifest and files, /api/analyze, /api/ime), used by
// the start and the tests only: a small HTTP server on loopback (127.0.0.1, a free port). Routes
// are added by the parts that serve them (see the *Routes.kt files beside this one); files put in
// `files` are served under /files/<name>, honouring a Range header with 206 as a real host does.
package com.calvarel.shuru.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class CloudServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = ConcurrentHashMap<String, (HttpExchange) -> Unit>()
    val files = ConcurrentHashMap<String, ByteArray>()
    /** Paths asked for, in order, with their Range header if any ("path" or "path range"). */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newFixedThreadPool(4) { Thread(it, "cloud-stub").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                val path = ex.requestURI.path
                val range = ex.requestHeaders.getFirst("Range")
                requests.add(if (range != null) "$path $range" else path)
                val route = routes[path]
                when {
                    route != null -> route(ex)
                    path.startsWith("/files/") -> serveFile(ex, path.removePrefix("/files/"), range)
                    else -> send(ex, 404, "not found".toByteArray())
                }
            } catch (e: Exception) {
                runCatching { send(ex, 500, (e.message ?: "error").toByteArray()) }
            } finally { ex.close() }
        }
        server.start()
    }

    fun route(path: String, handler: (HttpExchange) -> Unit) { routes[path] = handler }

    private fun serveFile(ex: HttpExchange, name: String, range: String?) {
        val body = files[name] ?: return send(ex, 404, "no such file".toByteArray())
        val from = range?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toInt() }
        if (from == null) return send(ex, 200, body)
        if (from >= body.size) return send(ex, 416, ByteArray(0))
        ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
        send(ex, 206, body.copyOfRange(from, body.size))
    }

    fun url(file: String) = "$base/files/$file"

    override fun close() = server.stop(0)

    companion object {
        fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/octet-stream") {
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        }

        fun json(ex: HttpExchange, code: Int, text: String) =
            send(ex, code, text.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

        fun body(ex: HttpExchange): String = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    }
}
