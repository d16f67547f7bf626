package holdings.metanet.jinbrowser

import org.json.JSONObject

/**
 * P2P sync client. Given a peer's base URL, replicates that peer's accepted cell
 * stream into the local node through hello/want/ack requests against
 * `$baseUrl/v1/court/nodes/p2p/hello|want|ack`.
 *
 * Flow:
 *   1. hello: send our hello, validate the peer's hello and let the store pin the peer.
 *   2. want: pull a batch of cells from the per-peer cursor (optionally shard-scoped);
 *      assert contentHash(body) == contentHash on every cell and reject any mismatch.
 *   3. Hand each verified cell to the [CellSink].
 *   4. ack {succeeded, failed}, advance the per-peer cursor over the succeeded seqs,
 *      and loop while the peer returns cells and makes progress.
 *
 * The [HttpTransport] is injected so the loop can be tested without a network.
 */
object P2pClient {

    const val PATH_HELLO = "/v1/court/nodes/p2p/hello"
    const val PATH_WANT = "/v1/court/nodes/p2p/want"
    const val PATH_ACK = "/v1/court/nodes/p2p/ack"

    /** Upper bound on want/ack rounds per sync. */
    const val MAX_ROUNDS = 40

    /** Strips any trailing '/' from a peer base URL. */
    fun peerOrigin(base: String): String = base.trimEnd('/')

    /**
     * Sync this node against the peer at [baseUrl].
     * All network IO is behind [transport]; errors are collected in the report
     * instead of being thrown.
     *
     * When both [shardIndex] and [shardCount] are given, each want request carries
     * a 'shard:{index,count}' constraint; otherwise the full stream is pulled.
     */
    fun syncWithPeer(
        baseUrl: String,
        self: SelfInfo,
        store: PeerStore,
        sink: CellSink,
        transport: HttpTransport,
        limit: Int = 200,
        shardIndex: Int? = null,
        shardCount: Int? = null
    ): SyncReport {
        val errors = ArrayList<String>()
        var rounds = 0
        var seen = 0
        var stored = 0
        var duplicates = 0
        var rejected = 0
        // Stays empty until the peer hello validates; report() then skips the store lookup and
        // reports cursor 0.
        var peerNode = ""

        try {
            // 1) hello: send our hello, then validate and pin the peer's.
            val helloResp = postCatching(transport, baseUrl + PATH_HELLO,
                self.helloJson.toString(), errors, "hello") ?: return report(peerNode, rounds,
                seen, stored, duplicates, rejected, errors, store)
            val (helloStatus, helloRaw) = helloResp
            // Checked before the generic non-200 branch so a pin conflict gets its own message.
            if (helloStatus == 409) {
                errors.add("hello: PIN_CONFLICT (server pinned this nodeId to a different device key)")
                return report(peerNode, rounds, seen, stored, duplicates, rejected, errors, store)
            }
            if (helloStatus != 200) {
                errors.add("hello: HTTP $helloStatus")
                return report(peerNode, rounds, seen, stored, duplicates, rejected, errors, store)
            }
            val helloObj = P2pProtocol.parseObject(helloRaw)
            if (helloObj == null) {
                errors.add("hello: invalid JSON response"); return report(peerNode,
                    rounds, seen, stored, duplicates, rejected, errors, store)
            }
            if (helloObj["ok"] != true) {
                errors.add("hello: ok!=true: ${helloObj["error"] ?: helloObj["code"] ?: "unknown"}")
                return report(peerNode, rounds, seen, stored, duplicates, rejected,
                    errors, store)
            }
            @Suppress("UNCHECKED_CAST")
            val peer = helloObj["hello"] as? Map<String, Any?>
            if (peer == null) {
                errors.add("hello: missing hello object in response"); return report(peerNode,
                    rounds, seen, stored, duplicates, rejected, errors, store)
            }
            val helloCheck = P2pProtocol.validateHello(peer)
            if (helloCheck is P2pProtocol.Validation.Err) {
                errors.add("hello: invalid peer hello: ${helloCheck.reason}"); return report(
                    peerNode, rounds, seen, stored, duplicates, rejected, errors, store)
            }
            // A non-String nodeId throws ClassCastException, which the outer catch reports as a
            // fatal error.
            peerNode = peer["nodeId"] as String
            // An absent ledger tip, or a seq that is not a Long, counts as 0.
            val tipSeq = ((peer["ledgerTip"] as? Map<*, *>)?.get("seq") as? Long) ?: 0L

            // The store decides from the peer's declared keys, ledger tip and shard spec
            // whether the peer is pinned, rejected or in conflict.
            @Suppress("UNCHECKED_CAST")
            val shardSpecField = (peer["shardSpec"] as? Map<String, Any?>) ?: emptyMap()
            val outcome = store.helloPeer(
                peerId = peerNode,
                devicePubKey = peer["devicePubKey"] as String,
                nodeSignKey = (peer["nodeSignKey"] as? String) ?: "",
                bindingSig = (peer["bindingSig"] as? String) ?: "",
                ledgerTipSeq = tipSeq,
                shardSpec = shardSpecField)
            when (outcome) {
                is HelloOutcome.PinConflict -> {
                    errors.add("hello: peer pin conflict for $peerNode (not re-pinned)")
                    return report(peerNode, rounds, seen, stored, duplicates, rejected,
                        errors, store)
                }
                is HelloOutcome.Rejected -> {
                    errors.add("hello: peer rejected: ${outcome.reason}"); return report(peerNode,
                        rounds, seen, stored, duplicates, rejected, errors, store)
                }
                else -> { /* any other outcome: proceed */ }
            }

            // 2..4) want/ack until the peer reports no further cells, under a hard bound.
            var fromSeq = (store.cursorFor(peerNode) - 1).coerceAtLeast(0)
            var roundsLeft = MAX_ROUNDS
            // Post-decrement runs the body exactly MAX_ROUNDS times: 40 want/ack rounds at most.
            while (roundsLeft-- > 0) {
                val want = P2pProtocol.buildWant(self.nodeId, fromSeq, limit)
                // Shard-scoped pull, if the caller supplied a fixed assignment.
                if (shardIndex != null && shardCount != null) {
                    // Both values are needed; passing only one of them pulls the full stream.
                    want.put("shard", JSONObject().put("index", shardIndex).put("count", shardCount))
                }
                val wantResp = postCatching(transport, baseUrl + PATH_WANT, want.toString(),
                    errors, "want") ?: return report(peerNode, rounds, seen, stored,
                    duplicates, rejected, errors, store)
                val (wantStatus, wantRaw) = wantResp
                if (wantStatus != 200) { errors.add("want: HTTP $wantStatus"); return report(peerNode,
                    rounds, seen, stored, duplicates, rejected, errors, store) }
                val wantObj = P2pProtocol.parseObject(wantRaw)
                if (wantObj == null) { errors.add("want: invalid JSON response"); return report(
                    peerNode, rounds, seen, stored, duplicates, rejected, errors, store) }
                if (wantObj["ok"] != true) {
                    errors.add("want: ok!=true: ${wantObj["error"] ?: wantObj["code"] ?: "unknown"}")
                    return report(peerNode, rounds, seen, stored, duplicates, rejected, errors, store)
                }
                @Suppress("UNCHECKED_CAST")
                val cellsObj = wantObj["message"] as? Map<String, Any?>
                if (cellsObj == null) { errors.add("want: missing message object in response");
                    return report(peerNode, rounds, seen, stored, duplicates, rejected, errors, store) }
                val cellsCheck = P2pProtocol.validateCells(cellsObj)
                if (cellsCheck is P2pProtocol.Validation.Err) {
                    errors.add("want: invalid CELLS: ${cellsCheck.reason}"); return report(
                        peerNode, rounds, seen, stored, duplicates, rejected, errors, store) }

                // These casts throw if the fields are not Strings; the outer catch turns that into
                // a fatal error.
                val batchId = cellsObj["bundleId"] as String
                val fromNodeId = cellsObj["fromNodeId"] as String
                val nextSeq = (cellsObj["nextSeq"] as? Long) ?: fromSeq
                val cells = (cellsObj["cells"] as? List<*>) ?: emptyList<Any?>()

                val succeeded = ArrayList<Long>()
                val failed = ArrayList<Map<String, Any?>>()

                for (c in cells) {
                    @Suppress("UNCHECKED_CAST")
                    val cell = c as? Map<String, Any?>
                    // Every list entry counts as seen, including entries that are not maps.
                    seen++
                    @Suppress("UNCHECKED_CAST")
                    val body = cell?.get("body") as? Map<String, Any?>
                    val claimedHash = cell?.get("contentHash") as? String
                    val seq = (cell?.get("originSeq") as? Long)
                    // Malformed cells are counted as rejected but never go into the ack's failed
                    // list, because there may be no seq to report.
                    if (cell == null || body == null || claimedHash == null || seq == null || seq < 0L) {
                        rejected++
                        errors.add("cell: malformed cell line (missing body/contentHash/originSeq)")
                        continue
                    }
                    // Pure local hash-assert: contentHash(body) MUST equal the claim.
                    val local = P2pProtocol.contentHashBody(body)
                    if (local != claimedHash) {
                        rejected++
                        failed.add(mapOf("seq" to seq, "reason" to "contentHash mismatch"))
                        continue
                    }
                    // A cell without a String provenance is stored with provenance "p2p".
                    val provenance = (cell["provenance"] as? String) ?: "p2p"
                    // A throwing sink is turned into a per-cell rejection, so one bad cell does
                    // not abort the rest of the batch.
                    val result = try {
                        sink.storePeerCell(body, provenance, fromNodeId, seq)
                    } catch (e: Exception) {
                        SinkResult.Rejected("sink threw ${e.javaClass.simpleName}: ${e.message}")
                    }
                    when (result) {
                        is SinkResult.Stored -> { stored++; succeeded.add(seq) }
                        is SinkResult.Duplicate -> { duplicates++; succeeded.add(seq) }
                        is SinkResult.Rejected -> {
                            rejected++
                            failed.add(mapOf("seq" to seq, "reason" to result.reason))
                        }
                    }
                }

                // Counts only rounds that reached the ack step; a round that returns early is not
                // counted.
                rounds++
                // Ack succeeded/failed, then advance the cursor over the succeeded
                // seqs only — never the failed ones.
                val ack = P2pProtocol.buildAck(self.nodeId, batchId, succeeded, failed)
                val ackResp = postCatching(transport, baseUrl + PATH_ACK, ack.toString(),
                    errors, "ack")
                // A failed ack is recorded but does not end the loop; a transport throw has
                // already been recorded by postCatching.
                if (ackResp != null && ackResp.first != 200)
                    errors.add("ack: HTTP ${ackResp.first}")
                // The cursor advances even when the ack POST failed or returned non-200, so local
                // progress never waits on the peer confirming the ack.
                store.advanceCursor(peerNode, succeeded)
                store.recordAck(peerNode)

                // An empty batch ends the sync even if nextSeq moved forward.
                val haveMore = cells.isNotEmpty()
                if (!haveMore) break
                // A missing nextSeq defaults to fromSeq, so a non-empty batch without nextSeq
                // always stops here instead of re-requesting the same range.
                if (nextSeq <= fromSeq) {
                    errors.add("want: no progress (nextSeq $nextSeq <= cursor $fromSeq); stopping")
                    break
                }
                // The next request starts at the peer's nextSeq, not at the highest succeeded seq,
                // so failed seqs inside a batch are not re-requested this sync.
                fromSeq = nextSeq
            }

            return report(peerNode, rounds, seen, stored, duplicates, rejected, errors, store)
        } catch (e: Exception) {
            // Unexpected failures are reported as an error string instead of
            // being thrown into the caller.
            errors.add("fatal: ${e.javaClass.simpleName}: ${e.message}")
            return report(peerNode, rounds, seen, stored, duplicates, rejected, errors, store)
        }
    }

    private fun report(
        peerNodeId: String, rounds: Int, seen: Int, stored: Int, duplicates: Int,
        rejected: Int, errors: List<String>, store: PeerStore): SyncReport {
        return SyncReport(
            peerNodeId = peerNodeId,
            rounds = rounds,
            received = seen,
            stored = stored,
            duplicates = duplicates,
            rejected = rejected,
            finalCursor = if (peerNodeId.isNotEmpty()) store.cursorFor(peerNodeId) else 0L,
            errors = errors.toList())
    }

    /** A transport throw is an error outcome, not an
     * exception that escapes. */
    private fun postCatching(
        transport: HttpTransport, url: String, json: String, errors: MutableList<String>,
        label: String): Pair<Int, String>? {
        // Returns null on a throw; want and hello treat null as the end of the sync, while ack
        // carries on.
        return try { transport.post(url, json) } catch (e: Exception) {
            errors.add("$label: transport failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }
}
