package holdings.metanet.jinbrowser

import java.security.MessageDigest
import org.json.JSONObject

object CellBuilder {

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    /** First 16 hex chars of the SHA-256 of [s]. */
    fun sha(s: String): String = hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())).take(16)

    /** Given a worker claim -> a jincell-class record (or null). Source/coord are kept as given. */
    fun build(work: JSONObject): JSONObject? {
        // The text must be at least 8 characters after trimming, or no record is built.
        val text = work.optString("text", "").trim()
        if (text.length < 8) return null
        // Only tokens longer than 2 characters count. For "the cat sat on a mat today", the
        // subject is "the cat sat mat".
        val tokens = text.split(Regex("\\s+")).filter { it.length > 2 }
        if (tokens.size < 3) return null
        val subject = tokens.take(4).joinToString(" ")
        val claim = text.take(280)
        return JSONObject().apply {
            put("workId", work.optString("workId", ""))
            put("subject", subject)
            put("claim", claim)
            put("source", work.optString("source", ""))
            put("coord", work.optString("coord", ""))
            // The hash covers the 280-character claim, so texts that share their first 280
            // characters get the same hash.
            put("hash", sha(claim))
        }
    }
}
