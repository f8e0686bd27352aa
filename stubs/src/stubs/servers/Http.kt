// The pieces the server stand-ins share: form bodies, JSON answers, JWT-shaped tokens.
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

/** The fields of a form-urlencoded body or query. */
internal fun parseForm(text: String?): Map<String, String> =
    text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        val (key, value) = it.split("=", limit = 2) + ""
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

internal fun HttpExchange.respondJson(status: Int, json: String) {
    val body = json.toByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, body.size.toLong())
    responseBody.use { it.write(body) }
}

/** An unsigned token in JWT form (header.payload.nonce, base64url) carrying [payload]. */
internal fun jwtShapedToken(payload: String): String =
    listOf("""{"alg":"none"}""", payload, UUID.randomUUID().toString()).joinToString(".") {
        Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray())
    }
