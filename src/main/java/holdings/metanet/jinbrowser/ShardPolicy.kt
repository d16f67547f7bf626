package holdings.metanet.jinbrowser

import java.math.BigInteger
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Shard ↔ node reconciliation for the school corpus, so a node can own,
 * fill and serve its shard.
 */
object ShardPolicy {

    const val CORPUS_ID = "prek12-school"
    const val SHARD_COUNT = 16
    /** Default per-node shard cell cap. */
    const val SHARD_CELL_CAP = 250_000

    /** Protected canon — NEVER evicted. */
    val PINNED_SUBJECTS = setOf(
        "Jin Court", "Hive Node", "Jin Dynasty", "MetaNet Holdings", "BSV", "Capsa"
    )

    /** sha256(nodeId) → first 8 bytes → mod 16. */
    fun shardIndexFor(nodeId: String): Int {
        val md = MessageDigest.getInstance("SHA-256")
        val h1 = md.digest(nodeId.toByteArray(Charsets.UTF_8))
        // Signum 1 reads the 8 bytes as unsigned, so the index is 0..15.
        val prefix8 = h1.copyOfRange(0, 8)
        val v = BigInteger(1, prefix8)
        return v.mod(BigInteger.valueOf(SHARD_COUNT.toLong())).toInt()
    }

    /** Route a cell to the shard index that owns it; -1 if its hash is unusable. */
    fun cellShard(contentHashHex: String): Int {
        val h = contentHashHex.trim().lowercase()
        if (h.isEmpty()) return -1
        val ok = h.all { it in '0'..'9' || it in 'a'..'f' }
        if (!ok) return -1
        return try {
            // Mod 16 of a hex value equals its last digit, e.g. "...3f" routes to 15.
            BigInteger(h, 16).mod(BigInteger.valueOf(SHARD_COUNT.toLong())).toInt()
        } catch (e: Exception) { -1 }
    }

    /** True if this subject is protected canon and MUST NEVER be evicted. */
    fun isPinned(subject: String): Boolean {
        if (subject.isEmpty()) return false
        val s = subject.lowercase()
        // Substring match, ignoring case: "intro to bsv" is pinned too.
        return PINNED_SUBJECTS.any { s.contains(it.lowercase()) }
    }

    data class EvictCell(val seq: Long, val subject: String, val at: Long)

    /**
     * Pick up to [overBy] non-pinned cells to evict, oldest [EvictCell.at] first.
     * Pinned canon is NEVER touched even if it is the oldest.
     */
    fun selectEvictionCandidates(cells: List<EvictCell>, overBy: Long): List<EvictCell> {
        if (overBy <= 0 || cells.isEmpty()) return emptyList()
        val lru = cells.filter { !isPinned(it.subject) }
            .sortedBy { it.at }
        /**
         * The result can be shorter than overBy when too few cells are unpinned.
         */
        val n = overBy.coerceAtMost(lru.size.toLong()).toInt()
        return lru.take(n)
    }

    /** Build the shard-spec JSON for a node. */
    fun shardSpecFor(nodeId: String): JSONObject = JSONObject().apply {
        put("corpusId", CORPUS_ID)
        put("shardIndex", shardIndexFor(nodeId))
        put("shardCount", SHARD_COUNT)
    }
}
