package holdings.metanet.jinbrowser

/** Source of cells, read in batches after a sequence number. */
interface CellProvider {
    /**
     * Returns cells after afterSeq, at most limit per call.
     */
    fun cellsAfter(afterSeq: Long, limit: Int): List<PeerCell>

    fun tipSeq(): Long
}
