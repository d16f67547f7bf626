package holdings.metanet.jinbrowser

/** Summary of a sync session with a peer. */
data class SyncReport(
    val peerNodeId: String,
    val rounds: Int,
    val received: Int,
    val stored: Int,
    val duplicates: Int,
    val rejected: Int,
    val finalCursor: Long,
    val errors: List<String>,
)
