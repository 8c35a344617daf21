/*
 * Talks to the pet game's server by HTTP POST with JSON bodies. openConversation asks for a
 * private conversation with a friend and returns its id, owner and ticket; post sends a body to a
 * path within that conversation, with the id and ticket in the query. Both go through send, which
 * connects, runs a hook, writes the body and parses the reply as JSON. The two callback classes
 * are such hooks: each calls PetClosenessCollector.checkAccountUnchanged with its gate, collector
 * and uid just before the body is written, and ClaimCallback then sets a flag.
 */
package unnamed

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.jvm.internal.Ref

data class PrivateConversation(val conversationId: String, val ownerUid: Long, val ticket: String)

/** Client of the pet game's server. The host sets [baseUrl] before any call. */
object SocialPetApi {
    @Volatile
    var baseUrl: String = ""

    fun openConversation(friendUid: String, ownerUid: Long): PrivateConversation {
        val body = JsonObject()
        body.addProperty("friend_uid", friendUid)
        body.addProperty("owner_uid", ownerUid)
        // The hook is empty, so nothing runs between connect and write here.
        val reply = send(URL("$baseUrl/conversation/private"), body) {}.asJsonObject
        // A missing code gives null. Any code but 0, null included, throws with the code in the
        // message, e.g. "Private conversation unavailable (7)".
        val code = reply.get("code")?.asInt
        if (code != 0) throw IllegalStateException("Private conversation unavailable ($code)")
        // data and its three fields are read unchecked, so a missing one throws instead of giving
        // a partial result.
        val data = reply.get("data").asJsonObject
        return PrivateConversation(
            data.get("conversation_id").asString,
            data.get("owner_uid").asLong,
            data.get("ticket").asString
        )
    }

    /** Connects, then calls [beforeSend], then sends [body]: a failure after beforeSend may follow a sent request. */
    fun post(conversation: PrivateConversation, path: String, body: JsonObject, beforeSend: () -> Unit): JsonElement {
        // Both values are URL-encoded, so characters such as & or = in them can't split the query.
        val query = "conversation_id=" + URLEncoder.encode(conversation.conversationId, "UTF-8") +
            "&ticket=" + URLEncoder.encode(conversation.ticket, "UTF-8")
        return send(URL("$baseUrl$path?$query"), body, beforeSend)
    }

    private fun send(url: URL, body: JsonObject, beforeSend: () -> Unit): JsonElement {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // connect comes before beforeSend, so the hook runs with the connection open but no
            // body written. If the hook throws, nothing is written and the finally still
            // disconnects.
            connection.connect()
            beforeSend()
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Getting inputStream throws IOException on an HTTP error status; the whole reply is
            // parsed as a single JSON value.
            return connection.inputStream.reader().use { JsonParser.parseReader(it) }
        } finally {
            // Runs on success and on any exception, so the connection is released either way.
            connection.disconnect()
        }
    }
}

/** Runs before a pet home inspection is sent. */
class InspectionCallback(
    private val gate: CollectionGate,
    private val collector: PetClosenessCollector,
    private val uid: Long
) : () -> Unit {
    override fun invoke() = PetClosenessCollector.checkAccountUnchanged(gate, collector, uid)
}

/** Runs before a claim is sent, then marks it as sent. */
class ClaimCallback(
    private val requestSent: Ref.BooleanRef,
    private val gate: CollectionGate,
    private val collector: PetClosenessCollector,
    private val uid: Long,
    kind: Int
) : () -> Unit {
    override fun invoke() {
        PetClosenessCollector.checkAccountUnchanged(gate, collector, uid)
        // Set only after the check returns without throwing. True therefore means send went on to
        // write the claim, which may have reached the server even if a later step fails.
        requestSent.element = true
    }
}
