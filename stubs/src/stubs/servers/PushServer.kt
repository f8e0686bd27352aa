// Stand-in for our push server: a small HTTP server on this machine that accepts the SDK's JSON
// posts (device registration, POST /api/v3/device/register/, and notification click logs,
// POST /api/v3/plan/{plan_id}/click_log/) and keeps what it received.
package stubs.servers

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class PushServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Each accepted JSON body, in order. */
    val registrations = CopyOnWriteArrayList<String>()

    /** Each accepted click log, as (plan id, JSON body), in order. */
    val clickLogs = CopyOnWriteArrayList<Pair<String, String>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private val clickLogPath = Regex("/api/v3/plan/([^/]+)/click_log/")

    init {
        server.createContext("/api/v3/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().decodeToString()
            val status = when {
                exchange.requestMethod != "POST" -> 405
                !exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/json") -> 415
                path == "/api/v3/device/register/" -> { registrations += body; 200 }
                else -> clickLogPath.matchEntire(path)?.let { clickLogs += it.groupValues[1] to body; 200 } ?: 404
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
