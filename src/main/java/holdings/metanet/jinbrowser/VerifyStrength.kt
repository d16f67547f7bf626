package holdings.metanet.jinbrowser

import kotlin.comparisons.compareValuesBy

/**
 * VerifyStrength -- ranks how strongly a cell's truth is established.
 *
 * [compare] gives an ORDINAL ORDER where higher = stronger truth. Magnitude carries no
 * meaning, so callers use only less/equal/greater.
 *
 * Provenance tier sits BELOW verification strength: a cell with stronger verification
 * beats a learned/foundation cell with weaker verification.
 */
object VerifyStrength {

    /** Verification rank: cross-source > authoritative > anything else. Higher = stronger. */
    fun methodRank(s: CellSearch.ScoredCell): Int = when (s.verifyMethod.trim().lowercase()) {
        "cross-source" -> 3
        "authoritative" -> 2
        else -> 1
    }

    /** Provenance tier: 2 = learned/foundation, 1 = any other known provenance or source, 0 = unknown. */
    fun tierRank(s: CellSearch.ScoredCell): Int {
        // Both fields are trimmed and lowercased, so "Learned " and "FOUNDATION-x" still match.
        val p = s.provenance.trim().lowercase()
        val src = s.source.trim().lowercase()
        return when {
            // "learned" counts only in provenance. A "foundation" prefix counts in either
            // provenance or source.
            p == "learned" || p.startsWith("foundation") || src.startsWith("foundation") -> 2
            // A non-empty source alone is enough for tier 1, even with blank provenance.
            p.isNotEmpty() || src.isNotEmpty() -> 1
            else -> 0
        }
    }

    /**
     * Strength compare: verification strength first, then provenance tier, then the cell's
     * `seq` as the last key. Higher = stronger. Use only less/equal/greater of the result.
     */
    fun compare(a: CellSearch.ScoredCell, b: CellSearch.ScoredCell): Int =
        compareValuesBy(a, b,
            { methodRank(it) },
            { tierRank(it) },
            { it.seq }
        )
}
