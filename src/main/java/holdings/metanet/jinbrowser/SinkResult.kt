package holdings.metanet.jinbrowser

/** The outcome of offering an item to a sink. */
sealed interface SinkResult {
    data object Stored : SinkResult
    /**
     * Kept apart from Rejected, since SyncReport counts duplicates and rejections separately.
     */
    data object Duplicate : SinkResult
    data class Rejected(val reason: String) : SinkResult
}
