// Stand-in for the pet game's server, which can't be had here: it serves the three calls the
// collector makes from a JSON data file such as stubs/pets.json, on 127.0.0.1 at a free port.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

/**
 * [state] is the data file: `owner_uid`, `friends` (friend UID to conversation id) and
 * `conversations` (conversation id to its rewards, or null where the friend has no pet).
 * A claim grants the first reward listed with its behavior_id, if that one is claimable.
 */
class PetServer(file: File) {
    val state: JsonObject = JsonParser.parseString(file.readText()).asJsonObject
    val owner = state.get("owner_uid").asLong
    private val tickets = HashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val reply = when (val path = exchange.requestURI.path) {
            "/conversation/private" -> openConversation(body)
            else -> {
                val conversationId = query["conversation_id"]
                if (conversationId == null || tickets[conversationId] != query["ticket"]) {
                    code(40101)
                } else if (path == "/ttgame/social_pet/home/info") {
                    homeInfo(conversationId)
                } else if (path == "/ttgame/social_pet/closeness/claim") {
                    claim(conversationId, body.get("behavior_id").asLong)
                } else {
                    code(40401)
                }
            }
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun openConversation(body: JsonObject): JsonObject {
        val conversationId = state.getAsJsonObject("friends").get(body.get("friend_uid").asString)
        if (conversationId == null || body.get("owner_uid").asLong != owner) return code(40402)
        val data = JsonObject()
        data.addProperty("conversation_id", conversationId.asString)
        data.addProperty("owner_uid", owner)
        data.addProperty("ticket", tickets.getOrPut(conversationId.asString) { UUID.randomUUID().toString() })
        return code(0).also { it.add("data", data) }
    }

    private fun rewards(conversationId: String): JsonArray? =
        state.getAsJsonObject("conversations").get(conversationId)?.takeIf { it.isJsonArray }?.asJsonArray

    private fun homeInfo(conversationId: String): JsonObject {
        val rewards = rewards(conversationId) ?: return code(994008)
        val closeness = JsonObject().also { it.add("behavior_closeness", rewards.deepCopy()) }
        val data = JsonObject().also { it.add("closeness", closeness) }
        return code(0).also { it.add("data", data) }
    }

    private fun claim(conversationId: String, behaviorId: Long): JsonObject {
        val reward = rewards(conversationId)?.map { it.asJsonObject }
            ?.firstOrNull { it.get("behavior_id").asLong == behaviorId } ?: return code(996404)
        if (!reward.get("is_claimable").asBoolean) return code(996502)
        reward.addProperty("is_claimable", false)
        return code(0)
    }

    private fun code(code: Int) = JsonObject().also { it.addProperty("code", code) }
}
