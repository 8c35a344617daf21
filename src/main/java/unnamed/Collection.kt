/*
 * Holds the records and small helpers of a friend closeness collection: one claimable reward, a
 * run's tally with up to its kept error messages, and one inspected entry. SessionGate lets the
 * host stop a run by closing it, and AccountSession holds the signed-in UID. Both keep that state
 * in volatile fields, so a close or an account change made on another thread is seen by the
 * running collection. Rejections fails with IllegalStateException, SharedComparator orders
 * rewards, and TextNormalizer normalizes text.
 */
package unnamed

import java.text.Normalizer

data class ClosenessReward(val behaviorId: Long, val rewardTs: Long)

data class ClosenessCollectionResult(
    val inspected: Int,
    val claimed: Int,
    val alreadyClaimed: Int,
    val rejected: Int,
    val uncertain: Int,
    val failedFriends: Int,
    val errors: List<String>
)

data class EntryRecord(val source: String, val uid: String, val inspectedAt: String, val body: String)

interface CollectionGate {
    fun isOpen(): Boolean
}

/** Open until the host closes it. */
class SessionGate : CollectionGate {
    @Volatile
    private var open = true

    override fun isOpen() = open

    fun close() {
        open = false
    }
}

/** The account signed in to the host; the host sets [uid] when it changes. */
object AccountSession {
    @Volatile
    var uid: Long? = null

    /**
     * Gives a Long or throws, so a caller never continues with no account.
     */
    fun currentUid(): Long = uid ?: throw IllegalStateException("No account signed in")
}

class CollectionStoppedException(message: String) : RuntimeException(message)

object Rejections {
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}

/** Orders rewards by ascending behavior ID. */
class SharedComparator(kind: Int) : Comparator<ClosenessReward> {
    /**
     * Only behaviorId counts, so timestamps never affect order: IDs 9 and 5 sort as 5, 9.
     */
    override fun compare(a: ClosenessReward, b: ClosenessReward) = a.behaviorId.compareTo(b.behaviorId)
}

object TextNormalizer {
    /**
     * NFKC folds compatibility forms such as full-width digits to ASCII before trimming, so " ２００１
     * " becomes "2001".
     */
    fun normalize(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFKC).trim()
}
