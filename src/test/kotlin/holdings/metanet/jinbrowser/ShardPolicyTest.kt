/*
 * ShardPolicy places nodes and cells on one of 16 shards and chooses which cells to evict;
 * ShardFillPolicy orders candidate cells for admission and caps how many are taken.
 */
package holdings.metanet.jinbrowser

import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test

class ShardPolicyTest {

    @Test
    fun nodesAndCellsArePlacedOnOneOfSixteenShards() {
        for (id in listOf("node-a", "node-b", "phone-42")) {
            val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
            // A node's shard is the low four bits of byte 7 of the SHA-256 of its id, so it is
            // always between 0 and 15.
            assertEquals(digest[7].toInt() and 0x0f, ShardPolicy.shardIndexFor(id))
        }
        val hash = P2pProtocol.contentHashBody(mapOf("claim" to "x"))
        assertEquals(Character.digit(hash.last(), 16), ShardPolicy.cellShard(hash))
        // A cell's shard is its hash's last hex digit after trimming, in either case: " ABC3F "
        // ends in F, which is 15.
        assertEquals(15, ShardPolicy.cellShard(" ABC3F "))
        // Empty input or a non-hex character gives -1.
        assertEquals(listOf(-1, -1), listOf(ShardPolicy.cellShard(""), ShardPolicy.cellShard("12g4")))
    }

    @Test
    fun evictionTakesTheOldestUnpinnedCellsAndNeverPinnedCanon() {
        // Seqs 1 and 4 are never chosen; the others are taken oldest first by at, so seq 3 (at 20)
        // comes before seq 2 (at 30).
        val cells = listOf(
            ShardPolicy.EvictCell(1, "Intro to bsv", at = 1),
            ShardPolicy.EvictCell(2, "tides", at = 30),
            ShardPolicy.EvictCell(3, "rain", at = 20),
            ShardPolicy.EvictCell(4, "the JIN COURT seats", at = 2),
        )

        assertEquals(listOf(3L), ShardPolicy.selectEvictionCandidates(cells, 1).map { it.seq })
        assertEquals(listOf(3L, 2L), ShardPolicy.selectEvictionCandidates(cells, 10).map { it.seq })
        assertEquals(emptyList<ShardPolicy.EvictCell>(), ShardPolicy.selectEvictionCandidates(cells, 0))
    }

    @Test
    fun fillAdmitsFoundationFirstAndNeverJunk() {
        fun c(id: String, course: String = "", provenance: String = "", kind: String = "brain") =
            ShardFillPolicy.FillCandidate(id, course, provenance, kind)
        // Kind and provenance are compared trimmed and ignoring case: c is learned but of kind
        // web, and e is web too, so both are excluded; the rest come back as b, d, a.
        val candidates = listOf(
            c("a"), c("b", provenance = "Learned"), c("c", kind = " WEB", provenance = "learned"),
            c("d", course = "Foundation "), c("e", kind = "web"),
        )

        assertEquals(listOf("b", "d", "a"), ShardFillPolicy.admit(candidates, 10).map { it.id })
        // A cap of 2 cuts the same order after its first two entries.
        assertEquals(listOf("b", "d"), ShardFillPolicy.admit(candidates, 2).map { it.id })
        assertEquals(ShardFillPolicy.FillReport(1, 0, 2, 1), ShardFillPolicy.report(candidates, 1))
        assertEquals(emptyList<ShardFillPolicy.FillCandidate>(), ShardFillPolicy.admit(candidates, 0))
    }
}
