package holdings.metanet.jinbrowser

/**
 * ThinkLoop -- Chain-of-Thought Reasoning over cells.
 *
 * Orchestrates: search -> rank -> definitional-gate -> chain-expand -> compose -> abstention-check.
 *
 * Thread safety: no shared state. Accepts CellShard per-call.
 */
object ThinkLoop {

    // What: Structured answer. Why: callers need the reason + confidence band, not just text.
    data class Answer(
        val answer: String,
        val citations: List<JinCompose.Citation>,
        val abstained: Boolean,
        val reason: String?,
        val confidence: Confidence = Confidence.CONFIDENT
    )

    // Search depth. Thinking ranks a deep pool, then keeps only clear winners.
    const val SEARCH_LIMIT = 16

    // What: The one thinking path (definitional-gate-then-chain-then-compose). Composes
    // grounded prose via JinCompose.composeThought -- ranked cells gated by DefinitionalGate,
    // linked across through ChainReasoner -- after the abstention gates.
    fun ask(question: String, shard: CellShard): Answer {
        // Any exception below becomes a "think_failed" abstention, so ask never throws to its
        // caller.
        return try {
            val q = question.trim()
            if (q.isEmpty()) return abstain("empty_question")

            // A failing search counts as no hits. It then ends as "no_evidence", not
            // "think_failed".
            val hits = try {
                shard.search(q, SEARCH_LIMIT)
            } catch (e: Exception) {
                emptyList()
            }

            // Rank by question-aware specificity.
            val ranked = Ranker.rank(q, hits)
            // Definitional gate. Empty means no cell survives the gate -> abstain.
            val defined = DefinitionalGate.applyRanked(q, ranked)
            if (defined.isEmpty()) return abstain("no_evidence")

            // Keep only cells scoring at least 2.0; none left -> name the gap instead of answering.
            val strong = defined.filter { it.cell.score >= JinCompose.MIN_SCORE }
            if (strong.isEmpty()) return abstainGap("weak_evidence", q)
            // Corroborate before asserting: one strong cell alone is not an answer.
            if (strong.size < JinCompose.MIN_STRONG_CELLS) return abstainGap("single_source", q)

            // CHAIN -- expand from the two leading cells into linked cells of the shard.
            val seed = ChainReasoner.expand(q, strong.take(2).map { it.cell }, shard)

            // composeThought can still abstain. Its flag, reason and confidence pass through
            // unchanged.
            val out = JinCompose.composeThought(q, strong, seed)
            Answer(out.answer, out.citations, out.abstained, out.abstainReason, out.confidence)
        } catch (e: Exception) {
            abstain("think_failed")
        }
    }

    /**
     * A plain abstention has no citations and keeps the default confidence, CONFIDENT.
     */
    private fun abstain(reason: String): Answer =
        Answer("The cells don't cover that yet.", emptyList(), true, reason)

    // What: Name the gap instead of a bare abstain. Why: one line on "what would fill the gap"
    // turns a refusal into a direction. Composed from the question's own topic words only.
    private fun abstainGap(reason: String, question: String): Answer {
        // Topic words are tokens of 4 or more characters, deduplicated, first three only. For
        // example, tokens [what, cell, shard, cell, jin] give "what, cell, shard".
        val topic = CellSearch.tokenize(question).filter { it.length >= 4 }.distinct().take(3)
        val subject = if (topic.isEmpty()) "this topic" else topic.joinToString(", ")
        // Any reason other than "single_source" gets the weak-evidence wording.
        val gap = if (reason == "single_source") {
            "One cell covers this, but a single voice is not an answer. " +
                "What would fill the gap: a second independent cell about $subject."
        } else {
            "The cells mention $subject but hold nothing solid on it. " +
                "What would fill the gap: another independent source about $subject."
        }
        return Answer("The cells don't cover that yet. $gap", emptyList(), true, reason)
    }
}
