/*
 * Holds one cell's body, hash and provenance, with its own and origin sequence numbers.
 */
package holdings.metanet.jinbrowser

data class PeerCell(
    val seq: Long,
    val cellId: String,
    val contentHash: String,
    val body: Map<String, Any?>,
    val provenance: String,
    val originNodeId: String,
    val originSeq: Long,
)
