package holdings.metanet.jinbrowser

/**
 * EPISTEMIC-TIER POLICY — the one source of the foundation/reference/junk
 * rule for the phone. A cell is JUNK iff its kind is tombstoned; the tier is
 * decided from the cell's metadata, not guessed by name.
 */
object CellTiers {
    // Kinds whose cells are always JUNK.
    val TOMBSTONED_KINDS: Set<String> = setOf("web")

    /** Admissible / ranking tier for a cell's metadata. */
    const val FOUNDATION = "foundation"
    const val REFERENCE = "reference"
    const val JUNK = "junk"

    /**
     * Epistemic tier of a cell from its (course, provenance, kind) metadata.
     *  - JUNK: the kind is tombstoned.
     *  - FOUNDATION: provenance=="learned", or course=="learned"/"foundation".
     *  - REFERENCE: everything else.
     */
    fun tierOf(course: String?, provenance: String?, kind: String?): String {
        // Null and blank inputs become "". Case and surrounding whitespace are ignored for all
        // three fields.
        val k = (kind ?: "").lowercase().trim()
        // Checking tombstoned kinds first means a "web" cell is JUNK even with learned provenance.
        if (k in TOMBSTONED_KINDS) return JUNK
        val p = (provenance ?: "").lowercase().trim()
        val c = (course ?: "").lowercase().trim()
        // For example, ("Foundation ", null, "brain") gives FOUNDATION, while (null, null,
        // "brain") gives REFERENCE.
        return if (p == "learned" || c == "learned" || c == "foundation") FOUNDATION else REFERENCE
    }

    /** Admissible — not tombstoned. */
    fun isAdmissible(course: String?, provenance: String?, kind: String?): Boolean =
        tierOf(course, provenance, kind) != JUNK

    /** Ranking weight: foundation > reference > junk. */
    fun tierRank(tier: String): Int = when (tier) {
        // Lower values rank higher. Any unrecognised tier string ranks with junk at 2.
        FOUNDATION -> 0
        REFERENCE -> 1
        else -> 2
    }
}
