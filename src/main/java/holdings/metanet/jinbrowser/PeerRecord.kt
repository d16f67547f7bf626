package holdings.metanet.jinbrowser

/**
 * The stored record for one peer.
 */
data class PeerRecord(
    val peerId: String,
    val devicePubKey: String,
    val nodeSignKey: String = "",
    val bindingSig: String = "",
    val keyType: String = "p256",
    val pinnedAt: Long = System.currentTimeMillis(),
    val lastHelloAt: Long = 0L,
    val lastSeenAt: Long = 0L,
    val cursor: Long = 0L,
    val acks: Long = 0L,
    val ledgerTipSeq: Long = 0L,
    val shardSpec: Map<String, Any?> = emptyMap(),
)
