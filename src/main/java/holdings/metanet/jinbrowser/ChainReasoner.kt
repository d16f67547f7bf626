package holdings.metanet.jinbrowser

import holdings.metanet.jinbrowser.CellSearch.ScoredCell

/**
 * Bounded, budgeted multi-hop backward chaining.
 *
 * Starting from the primary supporting cells, takes concepts from each
 * cell's claim and looks those up as definitions in the shard, recursively
 * up to a hard depth, to build a chain. A chain only links cells that were
 * retrieved from the shard; nothing is created or stored. Work is capped
 * three ways: depth (≤ [MAX_DEPTH]), total hop cells (≤ [MAX_HOPS]), and
 * concept-search calls (≤ [MAX_SEARCHES]).
 */
object ChainReasoner {

    /** A hop cell + how deep it was reached + the concept that led there. */
    data class HopCell(
        val cell: ScoredCell,
        val depth: Int,
        val viaConcept: String
    )

    const val MAX_DEPTH = 2
    const val MAX_HOPS = 4
    const val MAX_HOP_PARENTS = 2
    const val MAX_SEARCHES = 12
    const val MIN_CONCEPT_LEN = 5

    /** Concepts taken per frontier cell, longest first. */
    const val MAX_CONCEPTS_PER_CELL = 4

    /**
     * Build the backward-chaining hop set for [question] from the
     * [primary] supporting cells. Frontier = the first [MAX_HOP_PARENTS]
     * primary cells; each expansion round extracts the longest concept
     * terms from the frontier cells' claims and searches for a *defining*
     * cell, up to [MAX_DEPTH] / [MAX_HOPS]. Returns an empty list on error.
     */
    fun expand(question: String, primary: List<ScoredCell>, shard: CellShard): List<HopCell> {
        return try {
            expandInner(question, primary, shard)
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun expandInner(
        question: String,
        primary: List<ScoredCell>,
        shard: CellShard
    ): List<HopCell> {
        val qTerms = CellSearch.tokenize(question).map { it.lowercase() }.toSet()
        // Seeded with every primary cell, not just the frontier, so a hop never returns a primary
        // cell.
        val usedSeqs = primary.map { it.seq }.toMutableSet()
        val usedConcepts = HashSet<String>()
        val hops = ArrayList<HopCell>()

        var frontier: List<ScoredCell> = primary.take(MAX_HOP_PARENTS)
        var searches = 0
        for (depth in 1..MAX_DEPTH) {
            if (frontier.isEmpty() || hops.size >= MAX_HOPS) break
            val nextFrontier = ArrayList<ScoredCell>()
            for (cell in frontier) {
                // With 2 parents and 4 concepts each, depth 1 alone could use 8 searches. The hop
                // cap of 4 usually stops the loop sooner.
                if (hops.size >= MAX_HOPS || searches >= MAX_SEARCHES) break
                val claimConcepts = conceptsIn(cell.claim, qTerms, usedConcepts)
                for (concept in claimConcepts) {
                    if (hops.size >= MAX_HOPS || searches >= MAX_SEARCHES) break
                    // The concept is marked used before searching, so a search that finds nothing
                    // is not repeated from another frontier cell.
                    usedConcepts.add(concept)
                    // Every search counts against the budget, including one that finds nothing or
                    // throws.
                    searches++
                    val hit = findDefinition(concept, shard, usedSeqs)
                    if (hit != null) {
                        // Recording the hit keeps the same cell from being returned for a later
                        // concept.
                        usedSeqs.add(hit.seq)
                        hops.add(HopCell(hit, depth, concept))
                        nextFrontier.add(hit)
                    }
                }
            }
            // Only cells found in this round are expanded next. Depth-2 hops therefore always come
            // from depth-1 hops, never from primary cells.
            frontier = nextFrontier
        }
        return hops
    }

    /**
     * Concept candidates from a cell claim: distinct ≥ [MIN_CONCEPT_LEN]-char
     * word terms that aren't already in the question and aren't seen. Ranked
     * longest-first, ties by earliest occurrence (deterministic); the top
     * [MAX_CONCEPTS_PER_CELL] are returned.
     */
    private fun conceptsIn(
        claim: String,
        qTerms: Set<String>,
        used: Set<String>
    ): List<String> {
        val candidates = ArrayList<String>()
        for (tok in CellSearch.tokenize(claim)) {
            val t = tok.lowercase()
            if (t.length < MIN_CONCEPT_LEN) continue
            if (qTerms.contains(t)) continue
            if (t in used) continue
            if (candidates.contains(t)) continue
            candidates.add(t)
        }
        // Stable ranking: length desc, then original occurrence order.
        val order = candidates.withIndex()
            .associateBy({ it.value }, { it.index })
        // Concepts are ranked by length and then by first position. For "system energy entropy",
        // the order is entropy (7), then energy and system (6 each), with system first because it
        // appears earlier.
        return candidates
            .sortedWith(compareByDescending<String> { it.length }
                .thenBy { order[it] ?: Int.MAX_VALUE })
            .take(MAX_CONCEPTS_PER_CELL)
    }

    /** Find a shard cell that defines [concept] (by the shared
     *  [DefinitionalGate] predicate), not just mentions it, and that hasn't
     *  already been used. Null if none. */
    private fun findDefinition(
        concept: String,
        shard: CellShard,
        used: Set<Long>
    ): ScoredCell? {
        val scored = try {
            // A failed search is treated as no hit.
            shard.search(concept, 4)
        } catch (e: Exception) {
            emptyList()
        }
        for (hit in scored) {
            if (hit.seq in used) continue
            if (DefinitionalGate.definesTerm(hit.claim, concept)) return hit
        }
        return null
    }
}
