package holdings.metanet.jinbrowser

/**
 * Deterministic heuristic ranker: definitional claims first, directly-matching
 * evidence next, background last.
 */
object Ranker {

    enum class Tier { DEFINITION, DIRECT, BACKGROUND }

    data class RankedCell(val cell: CellSearch.ScoredCell, val tier: Tier)

    fun rank(question: String, evidence: List<CellSearch.ScoredCell>): List<RankedCell> {
        return try {
            rankInner(question, evidence)
        } catch (_: Exception) {
            // Fail safe toward a ranked-looking answer rather than a crash:
            // the backstop still returns every cell.
            evidence.map { RankedCell(it, Tier.BACKGROUND) }
        }
    }

    private fun rankInner(question: String, evidence: List<CellSearch.ScoredCell>): List<RankedCell> {
        val questionIsDefinitional = DefinitionalGate.isDefinitionalQuestion(question)
        val terms = CellSearch.tokenize(question).map { it.lowercase() }.filter { it.length >= 3 }.distinct()

        val ranked = evidence.map { cell ->
            val tier = when {
                questionIsDefinitional && terms.any { term ->
                    DefinitionalGate.definesTerm(cell.claim, term)
                } -> Tier.DEFINITION
                isDirect(cell, terms) -> Tier.DIRECT
                else -> Tier.BACKGROUND
            }
            RankedCell(cell, tier)
        }
        // Tier first (definitions above direct above background), then score,
        // then seq so the order is deterministic on ties.
        return ranked.sortedWith(
            compareBy<RankedCell> { it.tier.ordinal }
                .thenByDescending { it.cell.score }
                .thenBy { it.cell.seq },
        )
    }

    private fun isDirect(cell: CellSearch.ScoredCell, terms: List<String>): Boolean {
        if (terms.isEmpty()) return false
        val subj = cell.subject.lowercase()
        val claim = cell.claim.lowercase()
        return terms.any { subj.contains(it) } || terms.count { claim.contains(it) } >= 2
    }
}
