// Stand-in for the maker's two servers, which can't be had here; not part of the app. The licence
// server always refuses; the update server serves the files of a folder (a version.json and the file
// its apkUrl names). Tests and the start run it on 127.0.0.1 and point the app at it through the JVM
// properties huangli.license.base and huangli.update.url.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class StandInServer(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** How many requests reached the server. */
    val requests = AtomicInteger()

    init {
        server.createContext("/api/activate") { reply(it, 200, """{"ok":false,"error":"激活码无效或已被停用"}""".toByteArray()) }
        server.createContext("/api/verify") { reply(it, 200, """{"ok":false,"revoked":true}""".toByteArray()) }
        server.createContext("/") { ex ->
            val file = File(folder, ex.requestURI.path.removePrefix("/"))
            if (file.isFile) reply(ex, 200, file.readBytes()) else reply(ex, 404, ByteArray(0))
        }
        server.start()
    }

    /** Points the app's licence and update addresses at this server. */
    fun pointAppHere() {
        System.setProperty("huangli.license.base", base)
        System.setProperty("huangli.update.url", "$base/version.json")
    }

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray) {
        requests.incrementAndGet()
        ex.requestBody.use { it.readBytes() }
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    override fun close() {
        server.stop(0)
    }
}
