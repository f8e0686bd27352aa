// Stand-in for our membership and product servers (billing services, not rebuilt): a small HTTP
// server on this machine. The product servers' pages (/interactive/v1/page, /pinkfongtv/v1/page)
// come from the data file stubs/membership-pages.json, with each product marked as owned or not
// for the account or guest asking. The membership server (/membership/v1/) takes store receipts
// and makes their products owned items, answers a guest's rg token and the owned items, and
// deletes them. Receipts are not checked with the store. Nothing is owned until receipts come.
package stubs.servers

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class MembershipServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pages = JsonParser.parseString(resource("membership-pages.json").decodeToString()).asJsonObject

    /** The owned items of each account ("uid:<user id>") and guest ("rg:<rg token>"). */
    val owners = ConcurrentHashMap<String, JsonArray>()

    /** The receipts each post carried, as JSON, in order. */
    val receipts = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** While set, every call is answered with this HTTP status (the server fails). */
    @Volatile
    var failWith: Int? = null

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val query = parseForm(exchange.requestURI.rawQuery)
            val failure = failWith
            when {
                failure != null -> exchange.respondJson(failure, """{"error":"stand-in failure"}""")
                path.startsWith("/images/") -> exchange.respond("image/png", resource(path.removePrefix("/")))
                path.matches(Regex("/(interactive|pinkfongtv)/v1/page")) && exchange.requestMethod == "GET" ->
                    exchange.respondJson(200, page(path.split("/")[1], owner(exchange, query["rg_token"], false), query["market"]).toString())
                path.startsWith("/membership/v1/receipts/") && exchange.requestMethod == "POST" ->
                    exchange.ownedItems(owner(exchange, query["rg_token"], true)!!) { items ->
                        val body = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
                        receipts += body.toString()
                        val market = path.substringAfterLast("/")
                        body["receipt_data"].asJsonObject["receipts"].asJsonArray.map { it.asJsonObject }.forEach { receipt ->
                            val product = (receipt["iap_id"] ?: receipt["product_id"]).asString
                            val token = (receipt["token"] ?: receipt["receipt_id"]).asString
                            if (items.none { it.asJsonObject["origin_purchase_token"].asString == token }) {
                                items.add(ownedItem(product, token, market, owner(exchange, null, false)))
                            }
                        }
                    }
                path == "/membership/v1/owned-items" && exchange.requestMethod == "GET" ->
                    exchange.ownedItems(owner(exchange, query["rg_token"], true)!!) { }
                path.startsWith("/membership/v1/owned-items/") && exchange.requestMethod == "DELETE" -> {
                    val body = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
                    val rgToken = body["rgToken"]?.takeUnless { it.isJsonNull }?.asString
                    exchange.ownedItems(owner(exchange, rgToken, true)!!) { while (it.size() > 0) it.remove(0) }
                }
                else -> exchange.respondJson(404, """{"error":"not found"}""")
            }
        }
        server.start()
    }

    /** The account of the bearer token, else the guest of [rgToken] (a new one when [create]). */
    private fun owner(exchange: HttpExchange, rgToken: String?, create: Boolean): String? {
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { token ->
            val payload = Base64.getUrlDecoder().decode(token.split(".")[1]).decodeToString()
            return "uid:" + JsonParser.parseString(payload).asJsonObject["user_id"].asLong
        }
        return when {
            rgToken != null -> "rg:$rgToken"
            create -> "rg:rg-${UUID.randomUUID()}"
            else -> null
        }
    }

    private fun HttpExchange.ownedItems(owner: String, change: (JsonArray) -> Unit) {
        val items = owners.getOrPut(owner) { JsonArray() }
        synchronized(items) { change(items) }
        val answer = JsonObject().apply {
            if (owner.startsWith("rg:")) addProperty("rg_token", owner.removePrefix("rg:"))
            add("owned_items", items.deepCopy())
            addProperty("offline_expires_at", now() + OFFLINE_SECONDS)
        }
        respondJson(200, answer.toString())
    }

    private fun ownedItem(product: String, token: String, market: String, account: String?) = JsonObject().apply {
        val listed = products().firstOrNull { it["inapp"].asJsonObject["inapp_id"].asString == product }
        val type = listed?.get("type")?.asString ?: "nc-item"
        val isSubscription = type != "nc-item"
        addProperty("product", product)
        addProperty("type", type)
        add("vskus", listed?.get("vskus") ?: JsonArray())
        addProperty("status", 1)
        addProperty("purchased_at", now())
        addProperty("started_at", now())
        addProperty("expires_at", if (isSubscription) now() + SUBSCRIPTION_SECONDS else 0)
        addProperty("renew_count", 0)
        addProperty("is_subscription", isSubscription)
        addProperty("is_auto_renewing", isSubscription)
        addProperty("market", market)
        addProperty("owner_uid", account?.removePrefix("uid:").orEmpty())
        addProperty("origin_purchase_token", token)
        addProperty("offline_expires_at", now() + OFFLINE_SECONDS)
        addProperty("is_trial", false)
    }

    private fun products() = listOf("interactive", "pinkfongtv").flatMap { server ->
        pages[server].asJsonObject["products"].asJsonArray.map { it.asJsonObject }
    }

    /**
     * The server's page, each product marked with the item [owner] holds for it: an item bought
     * in another market than the asking [market] may be bought again here, with a warning.
     */
    private fun page(name: String, owner: String?, market: String?): JsonObject {
        val page = JsonParser.parseString(pages[name].toString().replace("{base}", url)).asJsonObject
        val items = owner?.let { owners[it] }?.let { synchronized(it) { it.deepCopy() } } ?: JsonArray()
        page["products"].asJsonArray.map { it.asJsonObject }.forEach { product ->
            val item = items.map { it.asJsonObject }.firstOrNull {
                it["product"].asString == product["inapp"].asJsonObject["inapp_id"].asString
            } ?: return@forEach
            product.addProperty("is_subscribed", true)
            product.addProperty("is_binding_by_current_pid", owner!!.startsWith("uid:"))
            product.addProperty("has_owner_uid", item["owner_uid"].asString.isNotEmpty())
            product.add("owned_item", item)
            val otherMarket = item["market"].asString != market
            product.addProperty("purchasable", otherMarket)
            product.addProperty("purchase_status", when {
                otherMarket -> "duplicated_purchase_different_market"
                item["is_subscription"].asBoolean -> "already_subscribed"
                else -> "already_purchased"
            })
        }
        return page
    }

    override fun close() = server.stop(0)

    private companion object {
        const val OFFLINE_SECONDS = 7 * 24 * 3600L
        const val SUBSCRIPTION_SECONDS = 30 * 24 * 3600L

        fun now() = System.currentTimeMillis() / 1000

        fun resource(name: String) = MembershipServer::class.java.getResourceAsStream("/stubs/$name")!!.use { it.readBytes() }
    }
}

private fun HttpExchange.respond(contentType: String, body: ByteArray) {
    responseHeaders.add("Content-Type", contentType)
    sendResponseHeaders(200, body.size.toLong())
    responseBody.use { it.write(body) }
}
