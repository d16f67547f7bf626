package holdings.metanet.jinbrowser

/** One searchable cell corpus. */
interface CellShard {
    fun shardId(): String
    fun cellCount(): Long
    /**
     * Default limit of 8 matches the default of CellSearch.search.
     */
    fun search(query: String, limit: Int = 8): List<CellSearch.ScoredCell>
}

/** A shard with no cells, under [id]. */
class EmptyShard(private val id: String) : CellShard {
    override fun shardId() = id
    override fun cellCount() = 0L
    override fun search(query: String, limit: Int) = emptyList<CellSearch.ScoredCell>()
}
