// Stands in for the court's hive paths (see Desks.kt) beyond CourtState's node ones: the foundation
// cells and the P2P round (hello/want/ack) that HiveNodeService and P2pClient run against the court.
//   GET  /v1/court/reason/learn/cells  {cells[]} the court's cells as it holds them (subject, claim, source)
//   POST /v1/court/nodes/p2p/hello     HELLO -> {ok, hello{...}}; a nodeId is pinned to its first devicePubKey (409 PIN_CONFLICT)
//   POST /v1/court/nodes/p2p/want      WANT {nodeId, afterSeq, limit} -> {ok, message{type:"CELLS", bundleId, fromNodeId, nextSeq, cells[]}}
//                                      from the court's own ledger (cell n has seq n); a cell's contentHash is P2pProtocol's
//                                      SHA-256 over canonical JSON of its body {course, statement, citation}. The shard asked for is not applied.
//   POST /v1/court/nodes/p2p/ack       ACK {nodeId, bundleId, acceptedSeqs} -> {ok, acked}
package holdings.metanet.stubs

import org.json.JSONArray
import org.json.JSONObject

object HiveDesk : Desk {
    private const val SELF = "court"
    private val pins = HashMap<String, String>()               // peer nodeId -> pinned devicePubKey
    private val acks = HashMap<String, MutableSet<Long>>()     // peer nodeId -> acknowledged seqs

    override fun answer(court: CourtState, m: String, p: String, q: Map<String, String>, b: JSONObject?): JSONObject? = when ("$m $p") {
        "GET /v1/court/reason/learn/cells" -> JSONObject().put("cells", JSONArray(court.cells.map { JSONObject(it.toString()) }))
        "POST /v1/court/nodes/p2p/hello" -> {
            val id = b!!.optString("nodeId")
            val key = b.optString("devicePubKey")
            if (b.optString("type") != "HELLO" || id.isBlank() || key.isBlank()) throw Refused(422, "BAD_HELLO", "A hello names its node and key")
            if (pins.getOrPut(id) { key } != key) throw Refused(409, "PIN_CONFLICT", "$id is pinned to another key")
            JSONObject().put("ok", true).put("hello", JSONObject().put("type", "HELLO").put("nodeId", SELF)
                .put("devicePubKey", court.sha256Hex(SELF.toByteArray()).take(43)).put("ledgerTip", JSONObject().put("seq", court.cells.size))
                .put("shardSpec", JSONObject().put("corpusId", "prek12-school")).put("protocolVersion", 1))
        }
        "POST /v1/court/nodes/p2p/want" -> {
            if (b!!.optString("nodeId") !in pins) throw Refused(403, "NO_HELLO", "Say hello first")
            val after = b.optLong("afterSeq")
            val cells = court.cells.mapIndexed { i, c -> (i + 1L) to c }.filter { it.first > after }.take(b.optInt("limit", 200).coerceIn(1, 500))
            val out = cells.map { (seq, c) ->
                val body = JSONObject().put("course", c.optString("subject")).put("statement", c.optString("claim")).put("citation", c.optString("source"))
                val canon = body.keys().asSequence().sorted().joinToString(",", "{", "}") { k -> esc(k) + ":" + esc(body.getString(k)) }
                JSONObject().put("body", body).put("contentHash", court.sha256Hex(canon.toByteArray())).put("originSeq", seq).put("provenance", "court")
            }
            val next = cells.lastOrNull()?.first ?: after
            JSONObject().put("ok", true).put("message", JSONObject().put("type", "CELLS").put("bundleId", "court-$after-$next")
                .put("fromNodeId", SELF).put("nextSeq", next).put("cells", JSONArray(out)))
        }
        "POST /v1/court/nodes/p2p/ack" -> {
            val id = b!!.optString("nodeId").takeIf { it in pins } ?: throw Refused(403, "NO_HELLO", "Say hello first")
            val set = acks.getOrPut(id) { HashSet() }
            b.optJSONArray("acceptedSeqs")?.let { a -> (0 until a.length()).forEach { set += a.optLong(it) } }
            JSONObject().put("ok", true).put("acked", set.size)
        }
        else -> null
    }

    /** A JSON string as P2pProtocol.canon writes it: only the quote, the backslash and control characters escaped. */
    private fun esc(s: String) = buildString {
        append('"')
        for (ch in s) when {
            ch == '"' || ch == '\\' -> append('\\').append(ch)
            ch < ' ' -> append(mapOf('\b' to "\\b", '\u000C' to "\\f", '\n' to "\\n", '\r' to "\\r", '\t' to "\\t")[ch] ?: "\\u%04x".format(ch.code))
            else -> append(ch)
        }
        append('"')
    }
}
