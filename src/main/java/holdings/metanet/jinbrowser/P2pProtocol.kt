package holdings.metanet.jinbrowser

import java.math.BigDecimal
import java.math.BigInteger
import java.security.MessageDigest
import kotlin.math.floor
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kotlin implementation of the P2P wire protocol: {HELLO,WANT,CELLS,ACK} messages
 * and Cell objects.
 *
 * A Cell's content hash is `SHA-256(canon(cell.body))` where canon is an
 * order-independent JSON canonicalizer (sorted object keys, no whitespace,
 * arrays/strings/numbers stably encoded). Numbers are canonicalized in the style of
 * JS `JSON.stringify` (integral doubles render without a trailing `.0`). See [canon].
 * Pure-JVM, no Android deps, no parsing library beyond `org.json`.
 */
object P2pProtocol {

    const val PROTOCOL_VERSION = 1
    const val MAX_CELLS = 500
    const val MAX_WANT_LIMIT = 500

    // ===== Canonical JSON =====
    //
    // Order-independent: object keys sorted; no whitespace; doubles via [canonDouble];
    // strings via [escapeString]; arrays in order; null → "null".
    // Throws on unsupported types.

    fun canon(v: Any?): String = when (v) {
        null -> "null"
        is Boolean -> if (v) "true" else "false"
        is Long -> v.toString()
        is Int -> v.toLong().toString()
        is Short -> v.toLong().toString()
        is Byte -> v.toLong().toString()
        is Double -> canonDouble(v)
        is Float -> canonDouble(v.toDouble())
        is String -> escapeString(v)
        is Map<*, *> -> {
            // Keys are sorted in String natural order (UTF-16 code units), so the same entries in
            // any insertion order give the same text and the same hash.
            val keys = v.keys.map { it.toString() }.sorted()
            keys.joinToString(separator = ",", prefix = "{", postfix = "}") { k ->
                escapeString(k) + ":" + canon(v[k])
            }
        }
        is List<*> -> v.joinToString(separator = ",", prefix = "[", postfix = "]") { canon(it) }
        is Array<*> -> v.joinToString(separator = ",", prefix = "[", postfix = "]") { canon(it) }
        // Numbers a parser keeps big (beyond Long, or fractional) render as the double it reads.
        is BigInteger, is BigDecimal -> canonDouble(v.toDouble())
        else -> throw IllegalArgumentException("canon: unsupported type ${v::class.java.name}")
    }

    /** Integral finite doubles within Long range drop the trailing `.0`; everything
     * else (fractional and non-finite values) uses `Double.toString()`. */
    private fun canonDouble(d: Double): String {
        // The range check keeps toLong exact for integral doubles, so 3.0 becomes "3" and -0.0
        // becomes "0". 1.5 stays "1.5", and 1e20 falls outside the range and renders through
        // Double.toString as "1.0E20".
        if (!d.isInfinite() && !d.isNaN() && d == floor(d) && d >= -9.223372036854776E18 && d <= 9.223372036854776E18) {
            return d.toLong().toString()
        }
        return d.toString()
    }

    /** Minimal JSON string escaper. Covers quote, backslash, and the Cc
     * control range. Non-ASCII text passes through unescaped. */
    fun escapeString(s: String): String {
        val out = StringBuilder(s.length + 2)
        out.append('"')
        for (ch in s) {
            when {
                ch == '"' -> out.append("\\\"")
                ch == '\\' -> out.append("\\\\")
                ch == '\b' -> out.append("\\b")
                ch == '\u000C' -> out.append("\\f")
                ch == '\n' -> out.append("\\n")
                ch == '\r' -> out.append("\\r")
                ch == '\t' -> out.append("\\t")
                ch < ' ' -> {
                    out.append("\\u00")
                    val hex = ch.code.toString(16)
                    if (hex.length == 1) out.append('0')
                    out.append(hex)
                }
                else -> out.append(ch)
            }
        }
        out.append('"')
        return out.toString()
    }

    // ===== Hashing =====

    /** Lowercase-hex SHA-256 of the given bytes. */
    fun sha256hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val out = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Byte is signed, so the mask maps -1 to 255. Without it, %02x would print "ffffffff"
            // for that byte.
            val b2 = b.toInt() and 0xff
            out.append(String.format("%02x", b2))
        }
        return out.toString()
    }

    fun sha256hex(s: String): String = sha256hex(s.toByteArray(Charsets.UTF_8))

    /** `contentHashBody(body)` — SHA-256(canon(body)) hex. */
    fun contentHashBody(body: Map<String, Any?>): String =
        sha256hex(canon(body).toByteArray(Charsets.UTF_8))

    /** `bundleHash(cellHashes)` — SHA-256 of the newline-joined hashes. */
    fun bundleHash(hashes: List<String>): String =
        sha256hex(hashes.joinToString("\n").toByteArray(Charsets.UTF_8))

    /** Phone Cell convenience body { subject, claim, source }. */
    fun phoneCellBody(subject: String, claim: String, source: String): Map<String, Any> =
        mapOf("subject" to subject, "claim" to claim, "source" to source)

    // ===== JSONObject / JSONArray → Map<String,Any?> / List<Any?> converters (canon-friendly) =====
    //
    // org.json returns `Int` / `Long` / `Double` / `Boolean` / `String` / `JSONObject.NULL` /
    // nested `JSONObject` / `JSONArray`. We normalize to plain Map/List/Number/String/Boolean
    // so that `canon()` treats numbers + types consistently regardless of how they were
    // obtained (org.json parse vs in-memory construction). Integral doubles + whole-number
    // longs canonicalize to the same string after normalization → hashing is stable.

    /** If a parsed Number is integral (and fits a Long), normalize it to Long so
     * `canon` renders it without `.0`; otherwise keep it as is. */
    private fun normNumber(n: Number): Any = when (n) {
        is Long -> n
        is Int -> n.toLong()
        is Short -> n.toLong()
        is Byte -> n.toLong()
        is Double -> {
            // Non-finite doubles stay Double and canon renders them with Double.toString. Integral
            // finite doubles in range become Long, so 7.0 parsed and 7L built in memory both canon
            // to "7".
            if (n.isInfinite() || n.isNaN()) n.toDouble()
            else if (n == floor(n) && n >= -9.223372036854776E18 && n <= 9.223372036854776E18) n.toLong()
            else n
        }
        is Float -> normNumber(n.toDouble())
        is BigInteger -> if (n.bitLength() < 64) n.toLong() else n
        is BigDecimal -> try { if (n.stripTrailingZeros().scale() <= 0) n.longValueExact() else n } catch (e: ArithmeticException) { n }
        else -> n
    }

    fun jsonToList(arr: JSONArray): MutableList<Any?> {
        val out = ArrayList<Any?>(arr.length())
        for (i in 0 until arr.length()) {
            val v = arr.get(i)
            out.add(when (v) {
                // JSONObject.NULL becomes plain null so canon renders it as "null" rather than
                // failing on an unsupported type.
                JSONObject.NULL -> null
                is JSONObject -> jsonToMap(v)
                is JSONArray -> jsonToList(v)
                is Number -> normNumber(v)
                else -> v
            })
        }
        return out
    }

    fun jsonToMap(obj: JSONObject): MutableMap<String, Any?> {
        // org.json's key order is kept only for iteration. canon sorts keys, so this order never
        // affects a hash.
        val out = LinkedHashMap<String, Any?>()
        val it = obj.keys()
        while (it.hasNext()) {
            val k = it.next()
            val v = obj.get(k)
            out[k] = when (v) {
                JSONObject.NULL -> null
                is JSONObject -> jsonToMap(v)
                is JSONArray -> jsonToList(v)
                is Number -> normNumber(v)
                else -> v
            }
        }
        return out
    }

    /** Parse a JSON text wire message into a `Map<String,Any?>` (or null on parse failure). */
    fun parseObject(text: String): Map<String, Any?>? = try {
        // Any exception, including text whose top level is not an object, yields null. The
        // validators report null as an Err.
        jsonToMap(JSONObject(text))
    } catch (e: Exception) {
        null
    }

    // ===== Validation =====

    sealed interface Validation {
        data object Ok : Validation
        data class Err(val reason: String) : Validation
    }

    /**
     * The first character must be alphanumeric and the total length is 1 to 80.
     */
    private val NODE_ID_RE = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,79}$")
    private val B64URL_RE = Regex("^[A-Za-z0-9_-]+$")

    private fun isNodeId(s: Any?): Boolean = s is String && s.isNotEmpty() && s.length <= 80 && NODE_ID_RE.matches(s)
    private fun isB64url(s: Any?, max: Int): Boolean = s is String && s.isNotEmpty() && s.length <= max && B64URL_RE.matches(s)
    /**
     * A Double is accepted only when integral, so 2.5 gives null. A BigDecimal such as 3.00 gives
     * 3. Float, BigInteger and strings give null.
     */
    private fun asLong(v: Any?): Long? = when (v) {
        is Long -> v
        is Int -> v.toLong()
        is Short -> v.toLong()
        is Byte -> v.toLong()
        is Double -> if (!v.isInfinite() && !v.isNaN() && v == floor(v) && v >= -9.223372036854776E18 && v <= 9.223372036854776E18) v.toLong() else null
        is BigDecimal -> try { if (v.stripTrailingZeros().scale() <= 0) v.longValueExact() else null } catch (e: ArithmeticException) { null }
        else -> null
    }
    private fun isNonNegInt(v: Any?): Boolean = asLong(v).let { it != null && it >= 0 }

    fun validateHello(m: Map<String, Any?>?): Validation {
        // Checks run in order and return the first failing reason only.
        if (m == null) return Validation.Err("HELLO must be an object")
        if (m["type"] != "HELLO") return Validation.Err("type must be HELLO")
        if (!isNodeId(m["nodeId"])) return Validation.Err("nodeId invalid")
        if (!isB64url(m["devicePubKey"], 128)) return Validation.Err("devicePubKey invalid (b64url Ed25519 pubkey expected)")
        val pv = asLong(m["protocolVersion"])
        // A missing or non-integral version gives null, which also fails the comparison and
        // reports a mismatch.
        if (pv != PROTOCOL_VERSION.toLong()) return Validation.Err("protocolVersion mismatch: want ${PROTOCOL_VERSION}")
        val tip = m["ledgerTip"] as? Map<*, *>
        if (tip == null || !isNonNegInt(tip["seq"])) return Validation.Err("ledgerTip.seq must be a non-negative integer")
        val shard = m["shardSpec"] as? Map<*, *>
        // Only corpusId is required. shardIndex and shardCount are not checked.
        if (shard == null || shard["corpusId"] !is String || (shard["corpusId"] as String).isEmpty()) return Validation.Err("shardSpec.corpusId required")
        return Validation.Ok
    }

    fun validateWant(m: Map<String, Any?>?): Validation {
        if (m == null) return Validation.Err("WANT must be an object")
        if (m["type"] != "WANT") return Validation.Err("type must be WANT")
        if (!isNodeId(m["nodeId"])) return Validation.Err("nodeId invalid")
        if (!isNonNegInt(m["afterSeq"])) return Validation.Err("afterSeq must be a non-negative integer")
        val lim = asLong(m["limit"])
        // A missing or fractional limit gives null and fails here as well.
        if (lim == null || lim < 1 || lim > MAX_WANT_LIMIT) return Validation.Err("limit must be 1..${MAX_WANT_LIMIT}")
        return Validation.Ok
    }

    fun validateCells(m: Map<String, Any?>?): Validation {
        if (m == null) return Validation.Err("CELLS must be an object")
        if (m["type"] != "CELLS") return Validation.Err("type must be CELLS")
        if (m["bundleId"] !is String || (m["bundleId"] as String).isEmpty()) return Validation.Err("bundleId required")
        if (!isNodeId(m["fromNodeId"])) return Validation.Err("fromNodeId invalid")
        val cells = m["cells"] as? List<*>
        // An empty list is allowed. The cells themselves are not inspected here, and each one
        // needs verifyCellHash.
        if (cells == null || cells.size > MAX_CELLS) return Validation.Err("cells must be an array (<=${MAX_CELLS})")
        if (!isNonNegInt(m["nextSeq"])) return Validation.Err("nextSeq must be a non-negative integer")
        return Validation.Ok
    }

    fun validateAck(m: Map<String, Any?>?): Validation {
        if (m == null) return Validation.Err("ACK must be an object")
        if (m["type"] != "ACK") return Validation.Err("type must be ACK")
        if (!isNodeId(m["nodeId"])) return Validation.Err("nodeId invalid")
        if (m["bundleId"] !is String || (m["bundleId"] as String).isEmpty()) return Validation.Err("bundleId required")
        val accepted = m["acceptedSeqs"] as? List<*>
        // An empty acceptedSeqs list passes.
        if (accepted == null || accepted.any { !isNonNegInt(it) }) return Validation.Err("acceptedSeqs must be an array of non-negative integers")
        val rejected = m["rejected"] as? List<*>
        // Each rejected entry needs only a non-negative seq. reason is not checked.
        if (rejected == null || rejected.any { it !is Map<*, *> || !isNonNegInt(it["seq"]) }) return Validation.Err("rejected must be an array of {seq, reason?}")
        return Validation.Ok
    }

    // ===== Builders (JSONObject for wire output) =====
    //
    // Cell maps are converted to concrete JSONObjects at the wire boundary; nested
    // nulls become JSONObject.NULL.

    private fun jsonValue(v: Any?): Any? = when (v) {
        // Null maps to JSONObject.NULL so nested null values are written out instead of their keys
        // being dropped.
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject(v.entries.associate { it.key to jsonValue(it.value) })
        is List<*> -> JSONArray(v.map { jsonValue(it) })
        is Number, is Boolean, is String -> v
        else -> v
    }

    fun buildHello(
        nodeId: String,
        devicePubKeyB64Url: String,
        ledgerSeq: Long,
        corpusId: String,
        shardIndex: Int? = null,
        shardCount: Int? = null,
        nodeSignKeyB64Url: String? = null,
        bindingSig: String? = null,
    ): JSONObject {
        val shard = JSONObject().put("corpusId", corpusId)
        if (shardIndex != null) shard.put("shardIndex", shardIndex)
        if (shardCount != null) shard.put("shardCount", shardCount)
        val out = JSONObject()
            .put("type", "HELLO")
            .put("nodeId", nodeId)
            .put("devicePubKey", devicePubKeyB64Url)
            .put("ledgerTip", JSONObject().put("seq", ledgerSeq))
            .put("shardSpec", shard)
            .put("protocolVersion", PROTOCOL_VERSION)
        if (nodeSignKeyB64Url != null) out.put("nodeSignKey", nodeSignKeyB64Url)
        if (bindingSig != null) out.put("bindingSig", bindingSig)
        return out
    }

    /**
     * The limit is clamped so builder output always passes validateWant, for example 0 becomes 1
     * and 1000 becomes 500.
     */
    fun buildWant(nodeId: String, afterSeq: Long, limit: Int): JSONObject =
        JSONObject().put("type", "WANT").put("nodeId", nodeId).put("afterSeq", afterSeq).put("limit", limit.coerceIn(1, MAX_WANT_LIMIT))

    /**
     * Nested nulls inside a body become JSONObject.NULL and parse back to null. A received body
     * therefore canonicalizes and hashes the same as the sent one.
     */
    fun buildCells(bundleId: String, fromNodeId: String, cells: List<Map<String, Any?>>, nextSeq: Long): JSONObject {
        // Top-level null cell fields are left as null, so JSONObject omits them.
        val arr = JSONArray(cells.map { c ->
            JSONObject(c.entries.associate { it.key to it.value?.let { v -> jsonValue(v) } })
        })
        return JSONObject().put("type", "CELLS").put("bundleId", bundleId).put("fromNodeId", fromNodeId).put("cells", arr).put("nextSeq", nextSeq)
    }

    fun buildAck(nodeId: String, bundleId: String, acceptedSeqs: List<Long>, rejected: List<Map<String, Any?>>): JSONObject {
        // A seq not held as a Long is sent as 0, and a missing reason is sent as "".
        val rej = JSONArray(rejected.map { JSONObject().put("seq", it["seq"] as? Long ?: 0L).put("reason", it["reason"]?.toString() ?: "") })
        return JSONObject().put("type", "ACK").put("nodeId", nodeId).put("bundleId", bundleId).put("acceptedSeqs", JSONArray(acceptedSeqs)).put("rejected", rej)
    }

    // ===== Content-hash verification =====

    fun verifyCellHash(cell: Map<String, Any?>?): Validation {
        if (cell == null) return Validation.Err("cell must be an object")
        val ch = cell["contentHash"]
        // Only lowercase hex matches, which is what sha256hex produces. An uppercase hash is
        // rejected before any recomputation.
        if (ch !is String || !Regex("^[0-9a-f]{64}$").matches(ch)) return Validation.Err("contentHash must be 64 hex chars")
        val body = cell["body"] as? Map<*, *> ?: return Validation.Err("body must be an object")
        @Suppress("UNCHECKED_CAST")
        val bodyMap = body as Map<String, Any?>
        // Only body is covered by the hash. contentHash is compared against the recomputed value,
        // and other top-level cell fields are not checked here.
        val recomputed = contentHashBody(bodyMap)
        if (recomputed != ch) return Validation.Err("contentHash mismatch: recomputed $recomputed")
        return Validation.Ok
    }
}
