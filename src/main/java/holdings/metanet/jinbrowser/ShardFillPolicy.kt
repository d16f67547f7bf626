package holdings.metanet.jinbrowser

/**
 * Deterministic shard-fill policy for the school corpus.
 *
 * Inputs are plain values (no Android/DB types) so this is fully JVM-testable.
 *
 * Fail-closed: anything not admissible is never admitted.
 */
object ShardFillPolicy {

    data class FillCandidate(
        val id: String,
        val course: String,
        val provenance: String,
        val kind: String,
    )

    /** Admissible candidates only, ordered by tier rank, then by id. */
    fun fillOrder(candidates: List<FillCandidate>): List<FillCandidate> =
        candidates
            .filter { CellTiers.isAdmissible(it.course, it.provenance, it.kind) }
            .sortedWith(compareBy({ CellTiers.tierRank(CellTiers.tierOf(it.course, it.provenance, it.kind)) }, { it.id }))

    /**
     * Choose a tier-correct shard holding at most [capacity] candidates, taken
     * in fill order. Inadmissible candidates are never admitted. Returns a
     * possibly-empty list.
     */
    fun admit(candidates: List<FillCandidate>, capacity: Long): List<FillCandidate> {
        // Zero or negative capacity, or no candidates, admits nothing and skips sorting.
        if (capacity <= 0 || candidates.isEmpty()) return emptyList()
        val ordered = fillOrder(candidates)
        // take() needs an Int, so a larger Long capacity is capped; 5_000_000_000 admits at most
        // Int.MAX_VALUE.
        val maxAdmit = capacity.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return ordered.take(maxAdmit)
    }

    data class FillReport(
        val admittedFoundation: Int,
        val admittedReference: Int,
        val refusedJunk: Int,
        val capacity: Long,
    )

    fun report(candidates: List<FillCandidate>, capacity: Long): FillReport {
        val admitted = admit(candidates, capacity)
        var admF = 0; var admR = 0; var refused = 0
        for (c in admitted) {
            // Any admitted tier other than "foundation" is counted as reference.
            if (CellTiers.tierOf(c.course, c.provenance, c.kind) == "foundation") admF++ else admR++
        }
        /**
         * Refusals are counted over all input. Admissible candidates cut by capacity are counted
         * nowhere.
         */
        for (c in candidates) {
            if (!CellTiers.isAdmissible(c.course, c.provenance, c.kind)) refused++
        }
        return FillReport(admF, admR, refused, capacity)
    }
}
