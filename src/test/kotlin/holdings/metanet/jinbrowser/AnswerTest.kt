/*
 * Unit tests that pin how cited answers are built. JinCompose.answerLocal reads cells from a JSONL
 * file, JinCompose.compose weaves cells that are already scored, and ThinkLoop.ask searches an
 * in-memory shard. Each test feeds fixed cells, then checks the citation order, how many cells are
 * used, the abstain reason and text, and the wording when cells restate or contradict each other.
 */
package holdings.metanet.jinbrowser

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AnswerTest {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Builds a ScoredCell whose source is fixture; the default claim differs by seq and subject,
     * so no two fixtures share a claim.
     */
    private fun scored(seq: Long, subject: String, score: Double, claim: String = "Claim number $seq about $subject.") =
        CellSearch.ScoredCell(seq, subject, claim, "fixture", score)

    @Test
    fun answerLocalCitesTheCellsThatMatch() {
        val f = tmp.newFile("cells.jsonl")
        // One JSON object per line, and both cells mention solar, so both are expected to match
        // the question.
        f.writeText(listOf(
            JSONObject().put("seq", 1).put("subject", "solar panels").put("claim", "Solar panels turn sunlight into power."),
            JSONObject().put("seq", 2).put("subject", "solar output").put("claim", "Output drops on cloudy solar days."),
        ).joinToString("\n"))

        val r = JinCompose.answerLocal("solar panels", f)

        assertFalse(r.abstained)
        assertEquals(listOf(1L, 2L), r.citations.map { it.seq })
        assertEquals(2, r.evidenceUsed)
        // The first claim is woven in starting lowercase and the answer ends on the second cell's
        // tag; the message argument prints the answer if the check fails.
        assertTrue(r.answer, r.answer.startsWith("According to the cells, solar panels turn sunlight into power") && r.answer.endsWith("[seq:2]."))
    }

    @Test
    fun composeWeavesAtMostFourCellsBestFirst() {
        // Scores run from 3.0 to 7.0 for seq 1 to 5, so the four best are seq 5, 4, 3 and 2, and
        // seq 1 is dropped.
        val r = JinCompose.compose("q", (1L..5L).map { scored(it, "topic $it", 2.0 + it) })

        assertEquals(listOf(5L, 4L, 3L, 2L), r.citations.map { it.seq })
        assertEquals(4, r.evidenceUsed)
        assertTrue(r.answer.startsWith("The cells say that "))
    }

    @Test
    fun composeAbstainsOnMissingWeakOrSingleSourceEvidence() {
        // Each key is the expected abstain reason. The cases put the strong-evidence line above
        // 1.9: one cell at 5.0 beside one at 1.9 is single_source, while cells at 1.9 and 1.0 are
        // weak.
        val cases = mapOf(
            "no_evidence" to emptyList<CellSearch.ScoredCell>(),
            "weak_evidence" to listOf(scored(1, "a", 1.9), scored(2, "b", 1.0)),
            "single_source" to listOf(scored(1, "a", 5.0), scored(2, "b", 1.9)),
        )
        for ((reason, evidence) in cases) {
            val r = JinCompose.compose("q", evidence)
            assertTrue(r.abstained)
            assertEquals(reason, r.abstainReason)
            assertEquals(JinCompose.ABSTAIN_ANSWER, r.answer)
            assertTrue(r.citations.isEmpty())
        }
    }

    @Test
    fun composeSurfacesTwoSameSubjectCellsThatDisagree() {
        // The two subjects differ only in case and surrounding spaces yet count as one subject,
        // and the answer uses the first cell's spelling.
        val r = JinCompose.compose("q", listOf(
            scored(1, "Boiling point", 5.0, "Water boils at one hundred degrees."),
            scored(2, " boiling POINT ", 4.0, "Kettles simmer lower on mountains."),
        ))

        assertFalse(r.abstained)
        assertTrue(r.answer, r.answer.endsWith("These two cells disagree about Boiling point, so the cells don't settle this one."))
        assertEquals(listOf(1L, 2L), r.citations.map { it.seq })
    }

    @Test
    fun askMergesRestatementsIntoOneCitedSentence() {
        val shard = InMemoryCellShard.of(listOf(
            ShardRow(1, "solar panels", "Solar panels turn sunlight into electric power."),
            ShardRow(2, "solar panels", "Solar panels turn sunlight into electric power for homes."),
        ))

        val a = ThinkLoop.ask("how do solar panels work", shard)

        assertFalse(a.abstained)
        assertEquals(listOf(1L, 2L), a.citations.map { it.seq })
        // Two restatements of one claim become a single sentence carrying both tags, and the
        // answer is only hedged.
        assertEquals(Confidence.HEDGED, a.confidence)
        assertTrue(a.answer, a.answer.endsWith(" [seq:1] [seq:2]."))
    }

    @Test
    fun askAbstainsAndNamesTheGap() {
        fun ask(q: String, vararg rows: ShardRow) = ThinkLoop.ask(q, InMemoryCellShard.of(rows.toList()))
        val solar = ShardRow(1, "solar panels", "Solar panels turn sunlight into power.")

        assertEquals("empty_question", ask("  ").reason)
        assertEquals("no_evidence", ask("solar panels").reason)
        // The claim mentions solar but the subject is weather, and this is expected to count as
        // weak evidence.
        val weak = ask("solar panels", ShardRow(1, "weather", "Clouds block solar light."))
        assertEquals("weak_evidence", weak.reason)
        assertTrue(weak.answer.contains("hold nothing solid"))
        val single = ask("how do solar panels work", solar)
        assertEquals("single_source", single.reason)
        // The gap lists the question's words that still need a second cell, with how and do left
        // out.
        assertTrue(single.answer, single.answer.endsWith("a second independent cell about solar, panels, work."))
        // a definitional question needs a cell that defines the term, not one that mentions it
        val mention = ask("what is entropy",
            ShardRow(1, "entropy", "Heat flows and entropy grows."), ShardRow(2, "entropy", "Entropy grows in closed systems."))
        assertEquals("no_evidence", mention.reason)
        // Whatever the reason, an abstention carries no citations.
        assertTrue(listOf(weak, single, mention).all { it.abstained && it.citations.isEmpty() })
    }

    @Test
    fun askNamesTheBetterVerifiedSideOfAConflict() {
        // Only the second row has a verify method, which makes it the stronger reading even though
        // it comes second.
        val shard = InMemoryCellShard.of(listOf(
            ShardRow(1, "boiling point", "Water boils at one hundred degrees at sea level."),
            ShardRow(2, "boiling point", "Kettles simmer lower on mountain tops.", verifyMethod = "cross-source"),
        ))

        val a = ThinkLoop.ask("boiling point of water", shard)

        assertFalse(a.abstained)
        assertTrue(a.answer, a.answer.contains(
            "The stronger reading is [seq:2]: it was corroborated across independent sources. " +
                "These two cells disagree about boiling point"))
    }
}
