package holdings.metanet.jinbrowser

import org.json.JSONObject

/**
 * Narrow view of a peer store: HELLO handling and per-peer arrival cursors.
 */
interface PeerStoreLike {
    data class HelloOutcome(val ok: Boolean, val error: String?, val yourCursor: Long)
    fun cursorFor(peerId: String): Long
    fun advanceCursor(peerId: String, acceptedSeqs: List<Long>)
    fun helloPeer(nodeId: String, devicePubKey: String, ledgerTipSeq: Long, shardSpec: JSONObject?): HelloOutcome
}
