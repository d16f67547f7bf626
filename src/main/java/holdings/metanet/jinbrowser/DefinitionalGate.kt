package holdings.metanet.jinbrowser

/**
 * The shared definitional predicates: does a question ask what something is, and does a claim
 * define a term ("<term> is/are/means/refers to ...") rather than only mention it.
 */
object DefinitionalGate {
    private val QUESTION = Regex(
        """^\s*(?:(?:what|who)\s+(?:is|are|was|were)\b|define\b|meaning of\b|what does\b.*\bmean\b)""",
        RegexOption.IGNORE_CASE,
    )

    fun isDefinitionalQuestion(question: String): Boolean = QUESTION.containsMatchIn(question)

    /** The claim opens on [term] (after an article and up to three modifiers), then a defining verb. */
    fun definesTerm(claim: String, term: String): Boolean {
        val t = term.trim()
        if (t.isEmpty()) return false
        return Regex(
            """^\s*(?:(?:a|an|the)\s+)?(?:[\w-]+\s+){0,3}?${Regex.escape(t)}(?:e?s)?\s+(?:is|are|means|refers\s+to)\b""",
            RegexOption.IGNORE_CASE,
        ).containsMatchIn(claim)
    }

    /** For a definitional question only the cells ranked as definitions pass; otherwise all do. */
    fun applyRanked(question: String, ranked: List<Ranker.RankedCell>): List<Ranker.RankedCell> =
        if (isDefinitionalQuestion(question)) ranked.filter { it.tier == Ranker.Tier.DEFINITION } else ranked
}
