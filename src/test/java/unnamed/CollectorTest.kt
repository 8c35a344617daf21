/*
 * Tests friend closeness collection against local HTTP servers. One test runs over PetServer's
 * data file; the others use a throwaway server whose replies the test scripts by path and request
 * body. The tests check which inspection replies yield rewards or errors, and how claim replies, a
 * changed account, a closed gate and bad UIDs show up in the result. They also check how error
 * messages are kept and cut, and how an entry's UID is normalized. Before each test the owner is
 * signed in, after it any server is stopped, and SocialPetApi.baseUrl always points at the server
 * the test started.
 */
package unnamed

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import stubs.PetServer

class CollectorTest {
    private val owner = 1001L
    /**
     * JUnit makes a new instance for each test, so no collector state carries across tests.
     */
    private val collector = PetClosenessCollector(HostConfig())
    private var server: HttpServer? = null
    private var petServer: PetServer? = null

    @Before
    fun signIn() {
        AccountSession.uid = owner
    }

    @After
    fun stopServers() {
        server?.stop(0)
        petServer?.stop()
    }

    /** Replies that PetServer never gives: [reply] answers each path and request body. */
    private fun serve(reply: (String, JsonObject) -> String) {
        // Stops any earlier server, so a test may call serve again with new replies.
        server?.stop(0)
        // Port 0 lets the system pick a free port, which is read back below for baseUrl.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.use {
                    // Every request must carry a JSON object body; the reply is always status 200,
                    // whatever its content.
                    val body = JsonParser.parseString(it.requestBody.reader().readText()).asJsonObject
                    val bytes = reply(it.requestURI.path, body).toByteArray()
                    it.sendResponseHeaders(200, bytes.size.toLong())
                    it.responseBody.write(bytes)
                }
            }
            start()
        }
        SocialPetApi.baseUrl = "http://127.0.0.1:${server!!.address.port}"
    }

    private fun conversation(body: JsonObject) =
        """{"code":0,"data":{"conversation_id":"${body["friend_uid"].asString}","owner_uid":$owner,"ticket":"t"}}"""

    private fun home(vararg behaviors: String) =
        """{"code":0,"data":{"closeness":{"behavior_closeness":[${behaviors.joinToString(",")}]}}}"""

    private fun collect(vararg friends: String, gate: SessionGate = SessionGate()) =
        runBlocking { collector.collectFriendCloseness(owner, arrayListOf(*friends), gate) }

    private fun inspect(reply: String): List<ClosenessReward> {
        serve { _, _ -> reply }
        return runBlocking {
            // Calls the inspection directly on conversation "1", without opening a conversation
            // first.
            PetClosenessCollector.requestClosenessInfo(collector, SessionGate(), owner, PrivateConversation("1", owner, "t"))
        }
    }

    @Test
    fun collectsEachConversationOnceAndClaimsItsRewards() {
        val pets = PetServer(File("stubs/pets.json"))
        petServer = pets
        pets.start()
        SocialPetApi.baseUrl = pets.url
        // Five UIDs with 2001 listed twice give three inspections, two claims, one already claimed
        // and no errors.
        assertEquals(
            ClosenessCollectionResult(3, 2, 1, 0, 0, 0, emptyList()),
            collect("2001", "2002", "2003", "2001", "2004")
        )
        // Drops conversations whose value is not an array, which the data file uses for friends
        // with no pet; entries keep the file's order.
        val rewards = pets.state.getAsJsonObject("conversations").entrySet().filter { it.value.isJsonArray }.flatMap { (id, list) ->
            list.asJsonArray.map { "$id:${it.asJsonObject["behavior_id"]}:${it.asJsonObject["is_claimable"]}" }
        }
        // In 502 the second behavior 9 stays claimable because the server's claim flips only the
        // first entry with that ID.
        assertEquals(listOf("501:7:false", "501:8:false", "502:10:false", "502:9:false", "502:9:true"), rewards)
    }

    @Test
    fun inspectionKeepsOnlyClaimableRewardsInOrder() {
        // Codes 994008 and 996506, a null closeness and a missing closeness all give no rewards
        // rather than an error.
        assertEquals(emptyList<ClosenessReward>(), inspect("""{"code":994008}"""))
        assertEquals(emptyList<ClosenessReward>(), inspect("""{"code":996506}"""))
        assertEquals(emptyList<ClosenessReward>(), inspect("""{"code":0,"data":{"closeness":null}}"""))
        assertEquals(emptyList<ClosenessReward>(), inspect("""{"code":0,"data":{}}"""))
        val rewards = inspect(
            home(
                """{"behavior_id":9,"is_claimable":true,"reward_ts":40}""",
                """{"behavior_id":5,"is_claimable":true,"reward_ts":null}""",
                """{"behavior_id":9,"is_claimable":true,"reward_ts":40}""",
                """{"is_claimable":false}""",
                """{"behavior_id":"x","is_claimable":"true"}"""
            )
        )
        // The two equal behavior 9 entries collapse to one, a null reward_ts becomes 0, the
        // unclaimable entry and the one with string "true" are dropped, and the rest come sorted
        // by ID.
        assertEquals(listOf(ClosenessReward(5, 0), ClosenessReward(9, 40)), rewards)
    }

    @Test
    fun inspectionRejectsInvalidReplies() {
        val noCode = "Closeness response has no valid business code"
        val noId = "Claimable reward has no valid behavior ID"
        val badTime = "Invalid reward timestamp"
        // Each reply must throw IllegalStateException with its message; the reply is the
        // assertion's message, so a failure names the case. A code as a string or fraction, a
        // behavior_id as a string or 0, a fractional or negative reward_ts, and one ID with two
        // timestamps are all refused.
        for ((reply, message) in listOf(
            """{"code":5}""" to "Closeness inspection rejected (5)",
            """{"code":"0"}""" to noCode,
            """{"code":0.5}""" to noCode,
            home("""{"behavior_id":"7","is_claimable":true}""") to noId,
            home("""{"behavior_id":0,"is_claimable":true}""") to noId,
            home("""{"behavior_id":7,"is_claimable":true,"reward_ts":1.5}""") to badTime,
            home("""{"behavior_id":7,"is_claimable":true,"reward_ts":-1}""") to badTime,
            home("""{"behavior_id":7,"is_claimable":true,"reward_ts":1}""", """{"behavior_id":7,"is_claimable":true}""") to
                "Conflicting closeness rewards"
        )) {
            assertEquals(reply, message, assertThrows(IllegalStateException::class.java) { inspect(reply) }.message)
        }
    }

    @Test
    fun claimOutcomes() {
        // Starts as a rejection; the serve lambda reads the variable on each request, so the
        // reassignment below changes later replies.
        var claimReply = """{"code":5}"""
        serve { path, body ->
            when (path) {
                "/conversation/private" -> conversation(body)
                "/ttgame/social_pet/home/info" -> home("""{"behavior_id":7,"is_claimable":true}""")
                else -> claimReply
            }
        }
        // Both friends are inspected and rejected with code 5: a rejection doesn't end the run,
        // and each message is kept.
        assertEquals(
            ClosenessCollectionResult(2, 0, 0, 2, 0, 0, listOf("Closeness claim rejected (5)", "Closeness claim rejected (5)")),
            collect("2001", "2002")
        )
        // a reply with no valid code after the claim went out may hide a grant: the run ends
        claimReply = """{"code":"0"}"""
        // Only 2001 is inspected and counted as uncertain, so 2002 is never reached.
        assertEquals(
            ClosenessCollectionResult(1, 0, 0, 0, 1, 0, listOf("Closeness response has no valid business code")),
            collect("2001", "2002")
        )
    }

    @Test
    fun stops() {
        // 2001's conversation fails with code 7; opening any other conversation switches the
        // signed-in account to 999.
        serve { _, body ->
            if (body["friend_uid"].asString == "2001") return@serve """{"code":7}"""
            AccountSession.uid = 999L
            conversation(body)
        }
        // One failed friend and nothing inspected: the account change stops the run before 2003,
        // and the stop message is listed ahead of the earlier failure.
        assertEquals(
            ClosenessCollectionResult(0, 0, 0, 0, 0, 1, listOf("Account changed; closeness collection stopped", "Private conversation unavailable (7)")),
            collect("2001", "2002", "2003")
        )
        // Restores the owner so the next runs are not stopped by the changed account.
        AccountSession.uid = owner
        // A gate closed before the run stops it with nothing counted and only the stop message.
        assertEquals(
            ClosenessCollectionResult(0, 0, 0, 0, 0, 0, listOf("Closeness collection stopped")),
            collect("2001", gate = SessionGate().apply { close() })
        )
        // A UID that is not all digits, or the owner's own UID, is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { collect("2x") }
        assertThrows(IllegalArgumentException::class.java) { collect("$owner") }
    }

    @Test
    fun collectErrorKeepsThreeMessagesCutTo240() {
        val errors = ArrayList<String>()
        for (error in listOf(IllegalStateException("x".repeat(300)), RuntimeException(), Exception("c"), Exception("d"))) {
            PetClosenessCollector.collectError(errors, error)
        }
        // Only the first three errors are kept, a 300-character message is cut to 240, and an
        // exception without a message is recorded by its simple class name.
        assertEquals(listOf("x".repeat(240), "RuntimeException", "c"), errors)
    }

    @Test
    fun entryRecordNormalizesTheUid() {
        // Source, time and body pass through; the UID is NFKC-normalized and trimmed, so
        // full-width digits become "2001".
        assertEquals(EntryRecord("Home", "2001", "t", "{}"), PetClosenessCollector.buildEntry("Home", " ２００１ ", "t", "{}"))
    }
}
