package holdings.metanet.jinbrowser

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * File-backed peer registry: the per-peer state the replication loop keys off.
 *
 * Holds a TOFU pin as the trust handshake, an arrival cursor for sync, and a
 * ledger-tip slot (`ledgerTipSeq`) carried by HELLO.
 *
 * `shardSpec` is parsed and round-tripped here; this store does not branch on it.
 *
 * Persists under `<rootDir>/p2p/peers/<peerId>.json`, one JSON file per peer, so
 * one peer's bad JSON can't take the rest with it.
 */
class PeerStore(private val rootDir: File) {

    private val peersDir = File(rootDir, "p2p/peers").apply { mkdirs() }
    private val peers = mutableMapOf<String, PeerRecord>()

    init {
        restore()
    }

    /**
     * Record a peer HELLO. First HELLO from an unknown peer pins its device key
     * (TOFU) and — only when both extensions are present — verifies the binding
     * signature; a failed binding check rejects the pin. An already-known peer
     * whose hello carries a *different* `devicePubKey` is a pin conflict, not a
     * silent overwrite. A known peer's new node signing key or binding is kept only when
     * the binding verifies.
     *
     * When `nodeSignKey` or `bindingSig` is blank, the hello is accepted without
     * a binding check.
     */
    @Synchronized
    fun helloPeer(
        peerId: String,
        devicePubKey: String,
        nodeSignKey: String = "",
        bindingSig: String = "",
        ledgerTipSeq: Long = 0L,
        shardSpec: Map<String, Any?> = emptyMap(),
    ): HelloOutcome {
        if (!safePeerId(peerId)) return HelloOutcome.Rejected("peerId invalid")
        if (devicePubKey.isBlank()) return HelloOutcome.Rejected("devicePubKey empty")
        val now = System.currentTimeMillis()
        peers[peerId]?.let { existing ->
            if (existing.devicePubKey != devicePubKey) {
                return HelloOutcome.PinConflict(existing.devicePubKey)
            }
            val updated = existing.copy(
                nodeSignKey = nodeSignKey.ifBlank { existing.nodeSignKey },
                bindingSig = bindingSig.ifBlank { existing.bindingSig },
                lastHelloAt = now,
                lastSeenAt = now,
                ledgerTipSeq = ledgerTipSeq,
                shardSpec = shardSpec,
            )
            if ((updated.nodeSignKey != existing.nodeSignKey || updated.bindingSig != existing.bindingSig) &&
                !verifyBinding(devicePubKey, updated.nodeSignKey, updated.bindingSig)) {
                return HelloOutcome.Rejected("binding signature invalid")
            }
            peers[peerId] = updated
            persist(updated)
            return HelloOutcome.Pinned(created = false)
        }
        if (nodeSignKey.isNotBlank() && bindingSig.isNotBlank()) {
            if (!verifyBinding(devicePubKey, nodeSignKey, bindingSig)) {
                return HelloOutcome.Rejected("binding signature invalid")
            }
        }
        val rec = PeerRecord(
            peerId = peerId,
            devicePubKey = devicePubKey,
            nodeSignKey = nodeSignKey,
            bindingSig = bindingSig,
            pinnedAt = now,
            lastHelloAt = now,
            lastSeenAt = now,
            ledgerTipSeq = ledgerTipSeq,
            shardSpec = shardSpec,
        )
        peers[peerId] = rec
        persist(rec)
        return HelloOutcome.Pinned(created = true)
    }

    /**
     * This peer's arrival cursor — the next `seq` to fetch onward from.
     * 0 for an unknown peer.
     */
    @Synchronized
    fun cursorFor(peerId: String): Long = peers[peerId]?.cursor ?: 0L

    /**
     * Advance this peer's cursor past a landed window: the highest accepted `seq`
     * plus one. An empty list (nothing accepted) or a window that doesn't advance
     * the peer's position leaves the cursor untouched — never walks it backward.
     */
    @Synchronized
    fun advanceCursor(peerId: String, acceptedSeqs: List<Long>): Long {
        val existing = peers[peerId] ?: return 0L
        val top = acceptedSeqs.maxOrNull() ?: return existing.cursor
        if (top < existing.cursor) return existing.cursor
        val updated = existing.copy(
            cursor = top + 1,
            lastSeenAt = System.currentTimeMillis(),
        )
        peers[peerId] = updated
        persist(updated)
        return updated.cursor
    }

    /** Bump the ack counter for a known peer. */
    @Synchronized
    fun recordAck(peerId: String) {
        val existing = peers[peerId] ?: return
        val updated = existing.copy(lastSeenAt = System.currentTimeMillis(), acks = existing.acks + 1)
        peers[peerId] = updated
        persist(updated)
    }

    /** Stamp `lastSeenAt` for any inbound activity from a known peer. */
    @Synchronized
    fun touchSeen(peerId: String) {
        val existing = peers[peerId] ?: return
        val updated = existing.copy(lastSeenAt = System.currentTimeMillis())
        peers[peerId] = updated
        persist(updated)
    }

    @Synchronized
    fun getPeer(peerId: String): PeerRecord? = peers[peerId]

    @Synchronized
    fun allPeerIds(): List<String> = peers.keys.toList()

    // ---- persistence ------------------------------------------------------

    private fun persist(rec: PeerRecord) {
        try {
            val target = File(peersDir, "${rec.peerId}.json")
            val tmp = File(peersDir, "${rec.peerId}.json.tmp-${System.nanoTime()}")
            tmp.writeText(recordToJson(rec).toString())
            if (!tmp.renameTo(target)) tmp.delete()
        } catch (_: Exception) {
            // Best-effort: the in-memory map stays authoritative.
        }
    }

    private fun recordToJson(rec: PeerRecord): JSONObject =
        JSONObject()
            .put("peerId", rec.peerId)
            .put("devicePubKey", rec.devicePubKey)
            .put("nodeSignKey", rec.nodeSignKey)
            .put("keyType", rec.keyType)
            .put("bindingSig", rec.bindingSig)
            .put("pinnedAt", rec.pinnedAt)
            .put("lastHelloAt", rec.lastHelloAt)
            .put("lastSeenAt", rec.lastSeenAt)
            .put("cursor", rec.cursor)
            .put("acks", rec.acks)
            .put("ledgerTip", JSONObject().put("seq", rec.ledgerTipSeq))
            .put("shardSpec", toJsonObject(rec.shardSpec))

    private fun restore() {
        val files = try {
            peersDir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: emptyArray()
        } catch (_: Exception) {
            return
        }
        for (file in files) {
            try {
                val o = JSONObject(file.readText())
                val rec = recordFromJson(o) ?: continue
                if (!safePeerId(rec.peerId)) continue
                peers[rec.peerId] = rec
            } catch (_: Exception) {
                // corrupt single peer — the other peers survive untouched
            }
        }
    }

    private fun recordFromJson(o: JSONObject): PeerRecord? {
        val peerId = o.optString("peerId", "")
        val devicePubKey = o.optString("devicePubKey", "")
        if (peerId.isEmpty() || devicePubKey.isEmpty()) return null
        val tip = o.optJSONObject("ledgerTip")
        val shardSpecObj = o.optJSONObject("shardSpec")
        return PeerRecord(
            peerId = peerId,
            devicePubKey = devicePubKey,
            nodeSignKey = o.optString("nodeSignKey", ""),
            bindingSig = o.optString("bindingSig", ""),
            keyType = o.optString("keyType", "p256"),
            pinnedAt = o.optLong("pinnedAt", 0L),
            lastHelloAt = o.optLong("lastHelloAt", 0L),
            lastSeenAt = o.optLong("lastSeenAt", 0L),
            cursor = o.optLong("cursor", 0L),
            acks = o.optLong("acks", 0L),
            ledgerTipSeq = tip?.optLong("seq", 0L) ?: 0L,
            shardSpec = if (shardSpecObj != null) P2pProtocol.jsonToMap(shardSpecObj) else emptyMap(),
        )
    }

    /** Recursive map -> JSONObject for `shardSpec` round-tripping. */
    private fun toJsonObject(map: Map<String, Any?>): JSONObject {
        val o = JSONObject()
        for ((k, v) in map) o.put(k, toJsonValue(v))
        return o
    }

    private fun toJsonValue(v: Any?): Any =
        when (v) {
            null -> JSONObject.NULL
            is Map<*, *> -> toJsonObject(v.entries.associate { (k, value) -> k.toString() to value })
            is List<*> -> JSONArray().also { arr -> v.forEach { arr.put(toJsonValue(it)) } }
            else -> v
        }

    companion object {
        private val PEER_ID_RE = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,79}$")

        fun safePeerId(peerId: String): Boolean =
            peerId.isNotEmpty() &&
                peerId.length <= 80 &&
                PEER_ID_RE.matches(peerId) &&
                peerId != "." &&
                peerId != ".."
    }
}

/** What [PeerStore.helloPeer] made of a hello. */
sealed class HelloOutcome {
    data class Pinned(val created: Boolean) : HelloOutcome()
    data class PinConflict(val existingKey: String) : HelloOutcome()
    data class Rejected(val reason: String) : HelloOutcome()
}
