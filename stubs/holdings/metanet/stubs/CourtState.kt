// Stands in for the court's records and rules behind stubs/CourtStub.kt: what each request the app
// sends does (sign-in bindings, Square posts, nodes, cells, consent, claims), kept in memory.
//
// Signed texts it checks (SHA256withECDSA, Base64 DER, over UTF-8, against the key sent in the body;
// fp = lowercase hex SHA-256 of the Base64-decoded SubjectPublicKeyInfo). jincore must build the same:
//   authText(purpose, fp, ts)   "$purpose\n$fp\n$ts"   (jin-accounts, jin-candidates, jin-signout)
//   attestText(fp, ts)          authText("jin-attest", fp, ts)
//   sessionRevokeText(fp, ts)   authText("jin-session-revoke", fp, ts)
//   attestV2Text(id, chB64)     "jin-claim-attest v2\n$id\n$chB64"
//   Signed.squarePost(fp, ts, text, replyTo)  "jin-square-post v1\ndevice:$fp\nts:$ts\nreplyTo:${replyTo ?: ""}\ntext:${sha256Hex(text)}"
//   consent offers / accept: the texts LoadConsentOffersAction and AcceptConsentTask build.
//   manual sign-in: the pasted signature is the paymail's identity key (seed identity.people, EC P-256
//     standing in for the BSV key) over the challenge message; IdentityDesk.kt holds the other identity paths.
package holdings.metanet.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64

class CourtState(internal val seed: JSONObject, internal val downloads: File) {
    private val started = System.currentTimeMillis()
    internal fun now() = System.currentTimeMillis()
    internal fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    internal fun agoIso(o: JSONObject) = iso(started - o.optLong("ago") * 60_000)
    internal fun list(key: String) = seed.optJSONArray(key).objs()

    internal val posts = list("square").mapIndexed { i, o ->
        JSONObject().put("seq", i + 1).put("paymail", o.optString("paymail")).put("ts", agoIso(o))
            .put("replyTo", if (o.has("replyTo")) o.getInt("replyTo") else JSONObject.NULL).put("text", o.optString("text"))
    }.toMutableList()
    internal val messages = list("messages").map { JSONObject(it.toString()).put("ts", agoIso(it)).apply { remove("ago") } }
    internal val nodes = list("nodes").associateByTo(LinkedHashMap()) { it.optString("nodeId") }
    internal val cells = list("cells").map { JSONObject(it.toString()).put("at", iso(started)) }.toMutableList()
    internal val bound = HashMap<String, String>()            // device fp -> paymail
    internal val candidates = HashMap<String, MutableList<String>>()
    internal val challenges = HashMap<String, JSONObject>()
    internal val claims = HashMap<String, JSONObject>()
    internal val roots = HashMap<String, List<String>>()       // rootId -> paymails
    internal val rootKeys = HashMap<String, String>()          // rootId -> the device key that proved it
    internal val sessions = HashMap<String, String>()          // session fp -> device fp
    internal val owned = HashSet<String>()                     // claimed agent ids
    internal val people = seed.optJSONObject("identity")?.optJSONArray("people").objs()
        .onEach { roots[it.optString("rootId")] = roots[it.optString("rootId")].orEmpty() + it.optString("paymail") }
    private val seen = HashSet<String>()
    private val postTimes = HashMap<String, ArrayDeque<Long>>()
    private val acked = HashMap<String, MutableSet<String>>()
    private val accepted = HashSet<String>()                  // nodeId|grant
    private var applied = 0
    private var refused = 0
    private var lastEvent = JSONObject().put("event", "start").put("reason", "seeded").put("phase", "idle")

    /** The file under stubs/downloads/ that a `/downloads/<name>` url names, if it is there. */
    fun file(path: String): File? = File(downloads, path.removePrefix("/downloads/")).takeIf { ".." !in path && it.isFile }

    @Synchronized
    fun answer(m: String, p: String, q: Map<String, String>, b: JSONObject?): Pair<Int, JSONObject> = 200 to when ("$m $p") {
        "GET /v1/court/downloads" -> downloads()
        "GET /v1/court/seats" -> JSONObject().put("seats", JSONArray(list("seats")))
        "GET /v1/court/board" -> JSONObject().put("board", seed.optJSONObject("board"))
        "GET /v1/court/layers" -> JSONObject().put("teams", seed.optJSONArray("teams"))
        "GET /v1/court/nodes" -> counts().let { k ->
            JSONObject().put("nodes", JSONObject().put("counts", k).put("state", if (k.getInt("online") > 0) "UP" else "DOWN")
                .put("detail", "${k.getInt("online")} of ${k.getInt("enrolled")} enrolled nodes heard from in the last minute.")
                .put("checkedAt", iso(now())))
        }
        "GET /v1/court/nodes/fleet" -> JSONObject().put("counts", counts()).put("detailAcl", JSONObject().put("rule", seed.optString("detailRule")))
        "GET /v1/court/nodes/factory" -> JSONObject().put("factory", lastEvent).put("intake", JSONObject()
            .put("substrateCells", cells.size).put("appliedTotal", applied).put("refusedTotal", refused))
        "GET /v1/social/square" -> JSONObject().put("posts", JSONArray(posts.sortedByDescending { it.getInt("seq") }
            .take((q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 100))))
        "POST /v1/social/square/post" -> squarePost(b!!)
        "GET /v1/social/rooms" -> JSONObject().put("rooms", JSONArray(list("rooms").map { r ->
            JSONObject().put("courseId", r.optString("courseId")).put("title", r.optString("title"))
                .put("memberCount", r.optJSONArray("members")?.length() ?: 0)
                .put("messageCount", messages.count { it.optString("room") == r.optString("courseId") })
        }))
        "GET /v1/social/threads" -> JSONObject().put("threads", JSONArray(messages.groupBy { it.optString("threadId") }.map { (id, ms) ->
            val last = ms.maxByOrNull { it.optString("ts") }!!
            JSONObject().put("threadId", id).put("seats", JSONArray(ms.map { it.optString("from") }.distinct()))
                .put("last", JSONObject().put("seat", last.optString("from")).put("text", last.optString("text")).put("ts", last.optString("ts")))
        }.sortedByDescending { it.getJSONObject("last").optString("ts") }))
        "GET /v1/social/thread" -> (q["id"] ?: throw Refused(400, "NO_ID", "Which thread?")).let { id ->
            JSONObject().put("messages", JSONArray(messages.filter {
                it.optString("threadId") == id || (id.startsWith("room:") && it.optString("room") == id.removePrefix("room:"))
            }.sortedBy { it.optString("ts") }))
        }
        "GET /v1/social/profiles" -> JSONObject().put("profiles", seed.optJSONArray("profiles"))
        "GET /v1/court/academy/courses" -> JSONObject().put("courses", JSONArray(list("courses").filter { q["id"] == null || it.optString("id") == q["id"] }))
        "GET /v1/court/academy/academies" -> JSONObject().put("academies", seed.optJSONArray("academies"))
        "POST /v1/device/challenge" -> challenge(b!!)
        "POST /v1/device/claim" -> claim(b!!)
        "POST /v1/device/attest" -> attest(b!!)
        "POST /v1/device/accounts" -> accounts(b!!)
        "POST /v1/device/candidates" -> {
            val fp = signed(b!!) { "jin-candidates\n$it\n${b.optLong("ts")}" }
            val l = candidates.getOrPut(fp) { mutableListOf() }
            if (b.optString("mode") != "append") l.clear()
            b.optJSONArray("paymails").strs().forEach { if (it !in l) l += it }
            JSONObject().put("ok", true).put("count", l.size)
        }
        "POST /v1/device/signout" -> JSONObject().put("ok", bound.remove(signed(b!!) { "jin-signout\n$it\n${b.optLong("ts")}" }) != null)
        "POST /v1/device/session/revoke" -> {
            JSONObject().put("ok", sessions.remove(signed(b!!, "sessionPub") { "jin-session-revoke\n$it\n${b.optLong("ts")}" }) != null)
        }
        "POST /v1/court/nodes/register" -> {
            val id = b!!.optString("nodeId").ifBlank { throw Refused(400, "NO_NODE", "nodeId is missing") }
            nodes[id] = JSONObject(b.toString()).put("status", "enrolled").put("lastSeen", now()).put("owner", nodes[id]?.opt("owner"))
            JSONObject().put("ok", true).put("nodeId", id).put("status", "enrolled")
        }
        "POST /v1/court/nodes/heartbeat" -> node(b!!).let { n ->
            n.put("lastSeen", now()).put("cellsBuilt", b.optLong("cellsBuilt")).put("ledger", b.opt("ledger"))
            JSONObject().put("ok", true).put("nodeId", n.optString("nodeId")).put("seenAt", iso(now()))
        }
        "POST /v1/court/nodes/built" -> built(b!!)
        "GET /v1/court/nodes/sync" -> {
            val id = node(JSONObject().put("nodeId", q["nodeId"])).optString("nodeId")
            val done = acked[id] ?: emptySet()
            JSONObject().put("ok", true).put("cells", JSONArray(cells.mapIndexed { i, c ->
                JSONObject().put("cellId", "cell-${i + 1}").put("kind", "brain").put("seq", i + 1).put("payload", JSONObject()
                    .put("statement", c.optString("claim")).put("course", c.optString("subject")).put("citation", c.optString("source")))
            }.filter { it.getString("cellId") !in done }.take((q["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 2000))))
        }
        "POST /v1/court/nodes/sync/ack" -> {
            val id = node(b!!).optString("nodeId")
            acked.getOrPut(id) { HashSet() } += b.optJSONArray("cellIds").strs()
            JSONObject().put("ok", true).put("acked", acked[id]!!.size)
        }
        "POST /v1/court/nodes/owner-consent/offers" -> {
            val fp = signed(b!!) { "jin-node-consent-offers\n$it\n${b.optLong("ts")}" }
            JSONObject().put("offers", JSONArray(offers(me(fp))))
        }
        "POST /v1/court/nodes/owner-consent/accept" -> consent(b!!)
        "GET /v1/court/reason" -> reason(q["q"].orEmpty())
        "POST /v1/court/owner/claim/v2/start" -> claimStart(b!!)
        "POST /v1/court/owner/claim/v2/attest" -> claimAttest(b!!)
        "POST /v1/court/owner/claim/v2/finalize" -> claimFinalize(b!!)
        else -> desks.firstNotNullOfOrNull { it.answer(this, m, p, q, b) } ?: throw Refused(404, "NOT_FOUND", "The court has no $m $p")
    }

    private fun downloads(): JSONObject {
        // A file put under stubs/downloads/ is listed with its own hash and size.
        val items = list("releases").map { r ->
            JSONObject(r.toString()).apply {
                file(optString("url"))?.let { put("sha256", sha256Hex(it.readBytes())).put("bytes", it.length()) }
            }
        }.sortedByDescending { it.optString("platform") == "android" }
        return JSONObject().put("items", JSONArray(items)).put("checkedAt", iso(started))
    }

    private fun counts(): JSONObject {
        val st = nodes.values.map { n ->
            if (n.has("lastSeen")) (if (now() - n.optLong("lastSeen") < 60_000) "online" else "offline") else n.optString("status")
        }
        return JSONObject().apply {
            listOf("online", "offline", "pending", "revoked").forEach { k -> put(k, st.count { it == k }) }
            put("enrolled", st.count { it == "online" || it == "offline" })
        }
    }

    private fun node(b: JSONObject) = nodes[b.optString("nodeId")]?.takeIf { it.has("lastSeen") }
        ?: throw Refused(404, "UNKNOWN_NODE", "Register this node first")

    private fun built(b: JSONObject): JSONObject {
        node(b)
        val claim = b.optString("claim")
        val why = when {
            b.optString("subject").isBlank() || claim.isBlank() -> "a cell needs a subject and a claim"
            cells.any { it.optString("claim") == claim } -> "already known"
            else -> null
        }
        lastEvent = JSONObject().put("event", if (why == null) "applied" else "refused").put("reason", why ?: b.optString("subject"))
            .put("phase", "intake")
        if (why != null) { refused++; throw Refused(422, "REFUSED", "Cell refused: $why") }
        applied++
        cells += JSONObject().put("subject", b.optString("subject")).put("claim", claim).put("source", b.optString("source"))
            .put("nodeId", b.optString("nodeId")).put("at", iso(now()))
        return JSONObject().put("ok", true).put("cells", cells.size)
    }

    private fun squarePost(b: JSONObject): JSONObject {
        val ts = b.optLong("ts")
        val text = b.optString("text")
        val rt = if (b.isNull("replyTo")) null else b.getInt("replyTo")
        val fp = signed(b) { "jin-square-post v1\ndevice:$it\nts:$ts\nreplyTo:${rt ?: ""}\ntext:${sha256Hex(text.toByteArray())}" }
        val me = bound[fp] ?: throw Refused(401, "NOT_SIGNED_IN", "Sign this phone in first")
        if (text.isBlank()) throw Refused(400, "EMPTY", "Write something first")
        if (text.length > 600) throw Refused(400, "TOO_LONG", "Posts are up to 600 characters")
        if (rt != null && posts.none { it.getInt("seq") == rt }) throw Refused(404, "NO_PARENT", "Post #$rt isn't on the Square")
        val times = postTimes.getOrPut(fp) { ArrayDeque() }
        times.removeAll { now() - it > 60_000 }
        if (times.size >= 3) throw Refused(429, "SLOW_DOWN", "Too many posts, wait a minute")
        times += now()
        val post = JSONObject().put("seq", posts.size + 1).put("paymail", me).put("ts", iso(now()))
            .put("replyTo", rt ?: JSONObject.NULL).put("text", text.trim())
        posts += post
        return JSONObject().put("ok", true).put("post", post)
    }

    private fun challenge(b: JSONObject): JSONObject {
        val p = b.optString("paymail").trim().lowercase()
        if (!Regex("[a-z0-9][a-z0-9._+-]{0,63}@[a-z0-9-]+(\\.[a-z0-9-]+)+").matches(p)) throw Refused(400, "BAD_PAYMAIL", "That isn't a paymail")
        val fp = fp(b.optString("devicePub"))
        val id = hex(16)
        val exp = now() + 300_000
        challenges[id] = JSONObject().put("paymail", p).put("devicePub", b.optString("devicePub")).put("exp", exp)
            .put("message", "jin-signin v1\npaymail:$p\ndevice:$fp\nchallenge:$id\nexpires:${iso(exp)}")
        return JSONObject().put("id", id).put("message", challenges[id]!!.getString("message")).put("expiresAt", iso(exp))
    }

    private fun claim(b: JSONObject): JSONObject {
        // One try per challenge. The identity signature is checked against the key the seed gives the
        // paymail (P-256 here: the BSV key's secp256k1 is beyond the JDK).
        val c = challenges.remove(b.optString("id")) ?: throw Refused(404, "NO_CHALLENGE", "No such challenge.")
        if (now() > c.getLong("exp")) throw Refused(410, "EXPIRED", "The challenge expired.")
        if (!verify(c.getString("devicePub"), c.getString("message"), b.optString("deviceSignature")))
            throw Refused(401, "BAD_SIG", "This phone's signature doesn't match the challenge.")
        val p = c.getString("paymail")
        val key = people.firstOrNull { it.optString("paymail") == p }?.optString("identityKey")
            ?: throw Refused(404, "NO_IDENTITY", "The court doesn't know $p's identity key.")
        if (!verify(key, c.getString("message"), b.optString("signature")))
            throw Refused(401, "BAD_IDENTITY_SIG", "That signature isn't from $p's identity key.")
        bound[fp(c.getString("devicePub"))] = p
        return JSONObject().put("paymail", p).put("agent", JSONObject().put("seat", seatOf(p)))
    }

    private fun attest(b: JSONObject): JSONObject {
        val fp = signed(b) { "jin-attest\n$it\n${b.optLong("ts")}" }
        // A root the phone names, else the root of a paymail it names: the court binds a paymail it knows.
        val known = b.optJSONArray("knownPaymails").strs()
        val root = roots[b.optString("rootId")] ?: roots.values.firstOrNull { r -> known.any { it in r } }
        if (bound[fp] == null && root != null) (known.firstOrNull { it in root } ?: root.firstOrNull())?.let { bound[fp] = it }
        val p = bound[fp] ?: return JSONObject().put("bound", false)
        return JSONObject().put("bound", true).put("paymail", p).put("linked", JSONArray(root ?: listOf(p)))
            .put("rootId", roots.entries.firstOrNull { p in it.value }?.key ?: JSONObject.NULL)
    }

    private fun accounts(b: JSONObject): JSONObject {
        val fp = signed(b) { "jin-accounts\n$it\n${b.optLong("ts")}" }
        val mine = me(fp)
        val all = (listOf(mine) + candidates[fp].orEmpty()).distinct()
        val (ok, bad) = all.partition { '@' in it }
        val size = b.optInt("pageSize", 200).coerceIn(1, 500)
        val page = ok.drop(b.optInt("page") * size).take(size)
        return JSONObject().put("accounts", JSONArray(page.map { p ->
            JSONObject().put("paymail", p).put("seat", seatOf(p)).put("agent", JSONObject().put("seat", seatOf(p)))
                .put("why", if (p == mine) "Signed in on this phone" else "Named by this phone")
        })).put("coverage", JSONObject().put("matched", page.count { seatOf(it).isNotEmpty() })
            .put("skipped", JSONArray(bad.map { JSONObject().put("paymail", it).put("reason", "not a paymail") })))
            .put("totalCandidates", candidates[fp]?.size ?: 0).put("hasMore", ok.size > (b.optInt("page") + 1) * size)
    }

    private fun offers(me: String) = nodes.values.filter { it.optString("owner") == me }.map { n ->
        val c = seed.getJSONObject("consent")
        JSONObject().put("nodeId", n.optString("nodeId")).put("deviceName", n.optString("deviceName"))
            .put("grant", c.getString("grant")).put("line", c.getString("line"))
            .put("accepted", "${n.optString("nodeId")}|${c.getString("grant")}" in accepted)
    }

    private fun consent(b: JSONObject): JSONObject {
        val (node, grant, line) = listOf("nodeId", "grant", "line").map { b.optString(it) }
        val fp = signed(b) {
            listOf("jin-node-owner-consent v1", "device:$it", "node:$node", "grant:$grant",
                "line:${sha256Hex(line.toByteArray())}", "ts:${b.optLong("ts")}").joinToString("\n")
        }
        offers(me(fp)).firstOrNull { it.getString("nodeId") == node && it.getString("grant") == grant && it.getString("line") == line }
            ?: throw Refused(403, "NOT_OFFERED", "That node isn't yours, or the court didn't offer that.")
        accepted += "$node|$grant"
        return JSONObject().put("ok", true)
    }

    private fun reason(q: String): JSONObject {
        fun words(s: String) = s.lowercase().split(Regex("\\W+")).filter { it.length > 2 && it !in COMMON }.toSet()
        val asked = words(q)
        val hits = cells.map { c -> c to words(c.optString("claim")).count { it in asked } }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(3).map { it.first }
        return JSONObject().put("answer", hits.firstOrNull()?.optString("claim") ?: JSONObject.NULL)
            .put("steps", JSONArray(hits.map { c ->
                JSONObject().put("statement", c.optString("claim")).put("cell_id", "cell-${cells.indexOf(c) + 1}").put("course", c.optString("subject"))
            }))
            .put("conclusion", if (hits.isEmpty()) "The court holds no cell on that yet." else JSONObject.NULL)
            .put("reason", "${hits.size} of ${cells.size} cells matched")
    }

    private fun claimStart(b: JSONObject): JSONObject {
        val dev = b.optJSONObject("device") ?: throw Refused(400, "NO_DEVICE", "device is missing")
        fp(dev.optString("devicePub"))
        val agent = b.optJSONObject("assertion")?.optString("anchorAgentId").orEmpty()
        if (list("seats").none { it.optString("name") == agent }) throw Refused(404, "ANCHOR_UNKNOWN", "No agent $agent")
        if (agent in owned) throw Refused(409, "AGENT_OWNED", "$agent is claimed")
        val id = hex(12)
        claims[id] = JSONObject().put("challenge", Base64.getEncoder().encodeToString(hex(16).toByteArray()))
            .put("paymails", b.optJSONObject("assertion")?.optJSONArray("paymails") ?: JSONArray())
            .put("agent", b.optJSONObject("assertion")?.optString("anchorAgentId"))
        return JSONObject().put("ok", true).put("claimId", id).put("attestationChallenge", claims[id]!!.getString("challenge"))
    }

    private fun claimAttest(b: JSONObject): JSONObject {
        // The leaf key must attest this claim's challenge (Android key-attestation extension) and sign the claim.
        val id = b.optString("claimId")
        val c = claims[id] ?: throw Refused(404, "NO_CLAIM", "No such claim.")
        val leaf = b.optJSONArray("chain").strs().firstOrNull() ?: throw Refused(400, "NO_CHAIN", "No attestation chain from this phone.")
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(b64(leaf).inputStream()) as java.security.cert.X509Certificate
        val ext = cert.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")?.let { String(it, Charsets.ISO_8859_1) }.orEmpty()
        if (String(b64(c.getString("challenge")), Charsets.ISO_8859_1) !in ext) throw Refused(401, "CHALLENGE_INVALID", "The key doesn't attest this claim.")
        val pub = Base64.getEncoder().encodeToString(cert.publicKey.encoded)
        if (!verify(pub, "jin-claim-attest v2\n$id\n${c.getString("challenge")}", b.optString("signatureB64")))
            throw Refused(401, "BAD_SIGNATURE", "The attested key didn't sign this claim.")
        c.put("attested", true).put("devicePub", pub)
        return JSONObject().put("ok", true)
    }

    private fun claimFinalize(b: JSONObject): JSONObject {
        val c = claims[b.optString("claimId")]?.takeIf { it.optBoolean("attested") }
            ?: throw Refused(409, "NOT_ATTESTED", "Prove it's you on this phone first.")
        val root = "root-" + hex(8)
        val agent = c.optString("agent")
        roots[root] = c.getJSONArray("paymails").strs() + listOfNotNull(list("seats").firstOrNull { it.optString("name") == agent }?.optString("paymail"))
        owned += agent
        rootKeys[root] = c.getString("devicePub")
        return JSONObject().put("ok", true).put("rootId", root).put("companies", seed.optJSONObject("identity")?.optJSONArray("companies"))
            .put("steps", JSONArray().put(JSONObject().put("step", "device-bind").put("outcome", "bound"))
                .put(JSONObject().put("step", "anchor-claim").put("outcome", "owner_recorded").put("agentId", agent)))
    }

    private val COMMON = setOf("the", "and", "are", "was", "what", "who", "how", "why", "for", "with", "this", "that", "does")

    internal fun me(fp: String) = bound[fp] ?: throw Refused(401, "NOT_SIGNED_IN", "Sign this phone in first")
    internal fun seatOf(p: String) = list("seats").firstOrNull { it.optString("paymail") == p }?.optString("name").orEmpty()

    /** Checks a device-signed body: fresh `ts`, `sig` over [text] with the key in [keyField], never seen before. */
    internal fun signed(b: JSONObject, keyField: String = "devicePub", text: (String) -> String): String {
        val pub = b.optString(keyField)
        val fp = fp(pub)
        if (Math.abs(now() - b.optLong("ts")) > 300_000) throw Refused(401, "STALE", "The request is too old; check this phone's clock.")
        if (!verify(pub, text(fp), b.optString("sig"))) throw Refused(401, "BAD_SIG", "The signature doesn't match this phone's key.")
        if (!seen.add(b.optString("sig"))) throw Refused(409, "REPLAY", "That request was already used.")
        return fp
    }

    internal fun fp(pub: String) = try { b64(pub).also { KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(it)) }.let(::sha256Hex) }
        catch (e: Exception) { throw Refused(400, "BAD_KEY", "That device key doesn't decode.") }

    internal fun verify(pub: String, text: String, sig: String) = try {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64(pub))))
            update(text.toByteArray()); verify(b64(sig))
        }
    } catch (e: Exception) { false }

    internal fun b64(s: String): ByteArray = s.trim().replace('-', '+').replace('_', '/').trimEnd('=')
        .let { Base64.getDecoder().decode(it + "=".repeat((4 - it.length % 4) % 4)) }
    internal fun sha256Hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    internal fun hex(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    internal fun JSONArray?.objs() = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
    internal fun JSONArray?.strs() = if (this == null) emptyList() else (0 until length()).map { optString(it) }
}
