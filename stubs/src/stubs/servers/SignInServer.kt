// Stand-in for our sign-in server: a small HTTPS server on this machine (AppAuth sends token calls
// over https alone) with one signed-in account. It answers the browser's login page with a code
// for that account, bounces the https redirect to the app's oauth2- scheme, and serves the token
// endpoint (code exchange with PKCE, refresh; invalid_grant for an unknown refresh token),
// logout and userinfo. The caller hands in the TLS context whose certificate its client trusts.
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext

class SignInServer(tls: SSLContext, var userId: Long = 1001L, var email: String = "parent@example.com") : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    private class Grant(val userId: Long, val email: String, val codeChallenge: String?)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap<String, Grant>()

    /** The query of each login page the browser opened. */
    val loginPages = CopyOnWriteArrayList<Map<String, String>>()

    /** The form of each logout call, with its bearer token under "bearer". */
    val logouts = CopyOnWriteArrayList<Map<String, String>>()

    val url: String get() = "https://127.0.0.1:${server.address.port}"

    /** While false, a refresh is answered without a refresh token, as OAuth allows. */
    @Volatile
    var issueRefreshTokens = true

    /** Makes every refresh token issued so far unknown, as after a password change. */
    fun revokeRefreshTokens() = refreshTokens.clear()

    init {
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val query = parseForm(exchange.requestURI.rawQuery)
            when {
                path.startsWith("/androidproxy/") && path.endsWith("/login") -> login(exchange, query)
                path.startsWith("/appredirect/android/") ->
                    redirect(exchange, "oauth2-${path.substringAfterLast('/')}://callback?${exchange.requestURI.rawQuery}")
                path == "/oauth2/v1/token/" -> token(exchange, parseForm(exchange.requestBody.readBytes().decodeToString()))
                path == "/oauth2/v1/logout/" -> {
                    val form = parseForm(exchange.requestBody.readBytes().decodeToString())
                    logouts += form + ("bearer" to bearer(exchange).orEmpty())
                    form["refresh_token"]?.let { refreshTokens.remove(it) }
                    bearer(exchange)?.let { accessTokens.remove(it) }
                    exchange.respondJson(200, "{}")
                }
                path == "/oauth2/v1/api/userinfo/" -> {
                    val grant = bearer(exchange)?.let { accessTokens[it] }
                    if (grant == null) exchange.respondJson(401, """{"error":"invalid_token"}""")
                    else exchange.respondJson(200, """{"user_id":${grant.userId},"email":"${grant.email}"}""")
                }
                else -> exchange.respondJson(404, "{}")
            }
        }
        server.start()
    }

    private fun login(exchange: HttpExchange, query: Map<String, String>) {
        loginPages += query
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(userId, email, query["code_challenge"])
        val state = URLEncoder.encode(query["state"].orEmpty(), "UTF-8")
        redirect(exchange, "${query["redirect_uri"]}?code=$code&state=$state")
    }

    private fun token(exchange: HttpExchange, form: Map<String, String>) {
        val grant = when (form["grant_type"]) {
            "authorization_code" -> codes.remove(form["code"])?.takeIf {
                it.codeChallenge == null || it.codeChallenge == s256(form["code_verifier"].orEmpty())
            }
            "refresh_token" -> refreshTokens[form["refresh_token"]]
            else -> null
        } ?: return exchange.respondJson(400, """{"error":"invalid_grant"}""")

        val refreshToken = form["refresh_token"] ?: UUID.randomUUID().toString()
        refreshTokens[refreshToken] = grant
        val payload = """{"user_id":${grant.userId},"email":"${grant.email}","exp":${System.currentTimeMillis() / 1000 + 3600}}"""
        val accessToken = jwtShapedToken(payload)
        accessTokens[accessToken] = grant
        val issued = if (issueRefreshTokens || form["grant_type"] != "refresh_token") ""","refresh_token":"$refreshToken"""" else ""
        exchange.respondJson(200, """{"access_token":"$accessToken","token_type":"Bearer","expires_in":3600$issued}""")
    }

    private fun s256(verifier: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun bearer(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }

    override fun close() = server.stop(0)
}
