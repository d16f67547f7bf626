package holdings.metanet.jincore

import java.security.MessageDigest
import java.util.TreeMap
import org.json.JSONObject

/**
 * The texts a key signs for the court, one labelled line per field, and the SHA-256 they use.
 * The court rebuilds the same text from the body, so field order and labels must not change.
 */
object Signed {
    /** Lowercase hex SHA-256 of the UTF-8 text. */
    fun sha256Hex(s: String): String = hex(s.toByteArray())

    internal fun hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The exam seat of a learner key: derived from its fingerprint only, URL-safe. */
    fun learnerSeat(fp: String): String = "learner-" + sha256Hex("jin-learner-seat\n$fp").take(24)

    /** An exam attempt; the answers are signed as the hash of their JSON with keys sorted. */
    fun examMessage(fp: String, seatFp: String, courseId: String, ts: Long, answers: Map<String, Any?>): String {
        // Android's JSONObject keeps insertion order, so the sorted map gives one text per answer set.
        val canon = JSONObject(TreeMap(answers)).toString()
        return listOf("jin-exam-attempt v1", "device:$fp", "seat:$seatFp", "course:$courseId", "ts:$ts",
            "answers:${sha256Hex(canon)}").joinToString("\n")
    }

    /** A Square post; the text is signed as its hash, the reply target as its number or empty. */
    fun squarePost(fp: String, ts: Long, text: String, replyTo: Int?): String =
        listOf("jin-square-post v1", "device:$fp", "ts:$ts", "replyTo:${replyTo ?: ""}", "text:${sha256Hex(text)}")
            .joinToString("\n")
}
