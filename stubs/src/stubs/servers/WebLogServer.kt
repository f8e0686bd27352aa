// Stand-in for our web-log server: a small HTTP server on this machine that accepts the SDK's
// log posts (POST /app-logs, form field data=<json>) and keeps the data it received.
package stubs.servers

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class WebLogServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The `data` field of each accepted post, in order. */
    val received = CopyOnWriteArrayList<String>()

    /** How many posts were refused. */
    val refused = java.util.concurrent.atomic.AtomicInteger()

    /** While true, posts are refused with 503 (the server is down). */
    @Volatile
    var unavailable = false

    val url: String get() = "http://127.0.0.1:${server.address.port}/app-logs"

    init {
        server.createContext("/app-logs") { exchange ->
            val status = when {
                exchange.requestMethod != "POST" -> 405
                unavailable -> { refused.incrementAndGet(); 503 }
                else -> {
                    val form = parseForm(exchange.requestBody.readBytes().decodeToString())
                    form["data"]?.let { received += it; 200 } ?: 400
                }
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
