// Stand-in for our device-connect server (QR login): a small HTTP server on this machine. Each
// registration gets a device code, a secret and a user code; the token endpoint answers
// authorization_pending until the code is approved (then tokens for the account), denied, or out
// of time (expired_token).
package stubs.servers

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DeviceConnectServer(
    var expiresInSeconds: Int = 300,
    var intervalSeconds: Int = 1,
    var userId: Long = 1001L,
    var email: String = "parent@example.com",
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    private class Device(val secret: String, val userCode: String, val expiresAt: Long) {
        @Volatile var answer: String = "authorization_pending"
    }

    private val devices = ConcurrentHashMap<String, Device>()

    /** The user codes handed out, in order. */
    val userCodes = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The user approves [userCode] on their phone; [withTokens] false answers the status alone. */
    fun approve(userCode: String, withTokens: Boolean = true) = answer(userCode, if (withTokens) "approved" else "ok")

    /** The user refuses [userCode]. */
    fun deny(userCode: String) = answer(userCode, "access_denied")

    private fun answer(userCode: String, status: String) {
        devices.values.single { it.userCode == userCode }.answer = status
    }

    init {
        server.createContext("/api/auth/device/connect/pid/register") { exchange ->
            val deviceCode = UUID.randomUUID().toString()
            val userCode = "QR%04d".format(userCodes.size + 1)
            devices[deviceCode] = Device(UUID.randomUUID().toString(), userCode, System.currentTimeMillis() + expiresInSeconds * 1000L)
            userCodes += userCode
            exchange.respondJson(200, """{"device_code":"$deviceCode","device_secret":"${devices[deviceCode]!!.secret}",
                "user_code":"$userCode","verification_uri":"$url/device",
                "verification_uri_complete":"$url/device?user_code=$userCode",
                "expires_in":$expiresInSeconds,"interval":$intervalSeconds}""")
        }
        server.createContext("/api/auth/device/connect/pid/token") { exchange ->
            val form = parseForm(exchange.requestBody.readBytes().decodeToString())
            val device = devices[form["device_code"]]?.takeIf { it.secret == form["device_secret"] }
            when {
                device == null -> exchange.respondJson(400, """{"error":"invalid_grant"}""")
                device.answer == "approved" -> exchange.respondJson(200, """{"status":"approved","token":{
                    "access_token":"${accessToken()}","refresh_token":"${UUID.randomUUID()}",
                    "token_type":"Bearer","expires_in":3600}}""")
                device.answer == "authorization_pending" && System.currentTimeMillis() > device.expiresAt ->
                    exchange.respondJson(400, """{"error":"expired_token"}""")
                device.answer == "ok" -> exchange.respondJson(200, """{"status":"ok"}""")
                else -> exchange.respondJson(400, """{"error":"${device.answer}"}""")
            }
        }
        server.start()
    }

    private fun accessToken() = jwtShapedToken("""{"user_id":$userId,"email":"$email"}""")

    override fun close() = server.stop(0)
}
