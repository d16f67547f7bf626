/*
 * Tests cell search and storage. JsonlCellShard and CellSearch score the lines of a JSONL file
 * against the query's tokens and return the best hits within a limit. CellTrim turns a raw cell
 * object into a trimmed cell or null. LocalCourt's store and evictToCap run on separate threads
 * against one cells.jsonl file and one cell counter.
 */
package holdings.metanet.jinbrowser

import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CellStoreTest {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Each cell's source is "s" plus its seq, so a test can check that a hit carries its own
     * source.
     */
    private fun cell(seq: Long, subject: String, claim: String) =
        JSONObject().put("seq", seq).put("subject", subject).put("claim", claim).put("source", "s$seq").toString()

    @Test
    fun jsonlShardFindsAppendedCellsBestFirst() {
        val f = tmp.newFile("cells.jsonl")
        f.appendText(cell(1, "rivers", "Solar power is used near rivers.") + "\n")
        f.appendText(cell(2, "solar panels", "Solar panels turn sunlight into power.") + "\n")
        // cellCount returns 2, so the unparseable line, the blank line and the cell with an empty
        // claim are left out of both the count and the hits.
        f.appendText("not json\n\n" + cell(3, "solar", "") + "\n")
        val shard = JsonlCellShard(f, "local")

        val hits = shard.search("solar panels", 8)

        // Cell 1 matches only "solar" in its claim, so it ranks below cell 2.
        assertEquals(listOf(2L, 1L), hits.map { it.seq })
        // subject + claim for both tokens, plus the multi-token bonus
        assertEquals(10.0, hits[0].score, 0.0)
        assertEquals("s2", hits[0].source)
        assertEquals(2L, shard.cellCount())
    }

    @Test
    fun searchKeepsOnlyTheBestWithinTheLimitAndLowerSeqWinsTies() {
        val f = tmp.newFile("cells.jsonl")
        f.writeText(listOf(cell(7, "tides", "tides"), cell(9, "x", "tides rise"), cell(4, "x", "tides fall"))
            .joinToString("\n"))

        // Cell 7 matches in both subject and claim, so it ranks first. Cells 9 and 4 tie on a
        // single claim match, and the lower seq 4 takes the last of the 2 slots.
        val hits = CellSearch.search(f, "tides", 2)

        assertEquals(listOf(7L, 4L), hits.map { it.seq })
    }

    @Test
    fun stopwordOnlyQueriesAndMissingFilesFindNothing() {
        val f = tmp.newFile("cells.jsonl")
        f.writeText(cell(1, "the and", "what is it for the") + "\n")
        // The query's words are all stopwords, so it has no tokens to match, even though the cell
        // contains those words.
        assertTrue(JsonlCellShard(f, "a").search("what is the", 8).isEmpty())
        // A missing file gives an empty search and a count of 0 rather than an exception.
        val gone = JsonlCellShard(File(tmp.root, "none.jsonl"), "b")
        assertTrue(gone.search("solar", 8).isEmpty())
        assertEquals(0L, gone.cellCount())
    }

    @Test
    fun trimCellCapsTheSpanAndRefusesAMissingIdOrStatement() {
        // The padded id comes back trimmed, and the 500-character span is cut to MAX_SPAN_CHARS.
        val full = JSONObject().put("id", " c1 ").put("s", "Water boils.").put("course", "science")
            .put("cit", JSONObject().put("source_id", "src").put("span", "y".repeat(500)))
            .put("vrf", JSONObject().put("method", "cross-source"))
        val c = CellTrim.trimCell(full)!!
        assertEquals("c1", c.id)
        assertEquals(CellTrim.MAX_SPAN_CHARS, c.sourceSpan.length)
        assertTrue(CellTrim.hasReceipts(c))

        // A cell with only id and s trims fine but has no receipts. A whitespace-only statement or
        // a missing id makes trimCell return null.
        assertFalse(CellTrim.hasReceipts(CellTrim.trimCell(JSONObject().put("id", "c2").put("s", "x"))!!))
        assertNull(CellTrim.trimCell(JSONObject().put("id", "c3").put("s", "   ")))
        assertNull(CellTrim.trimCell(JSONObject().put("s", "Water boils.")))
    }

    @Test
    fun cellsStoredWhileAnEvictionRunsAreKeptAndCounted() {
        val court = LocalCourt.forTests(tmp.root)
        repeat(300) { court.store(JSONObject().put("subject", "old $it").put("claim", "Old claim number $it.")) }
        // 1000 stores race on another thread while the loop below keeps evicting down to 200 with
        // a predicate that returns false.
        val storing = thread { repeat(1000) { court.store(JSONObject().put("subject", "new $it").put("claim", "New claim number $it.")) } }
        var evicted = 0
        while (storing.isAlive) evicted += court.evictToCap(200) { false }
        storing.join()
        val kept = File(tmp.root, "cells.jsonl").readLines().count { it.isNotBlank() }
        // Stored minus evicted must equal the non-blank lines on disk, and the counter must agree;
        // a store landing during an eviction's rewrite must neither vanish nor be counted twice.
        assertEquals(1300 - evicted, kept)
        assertEquals(kept.toLong(), court.cellCount.get())
    }
}
