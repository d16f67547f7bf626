// Stands in for the court's identity paths (see Desks.kt) beyond CourtState's own sign-in and claim paths:
// session keys, linking a sibling app's key, the native GitHub claim and its ticket, and the first-meeting
// dossier. GitHub is not rebuilt: the ticket a native start issues is already proven (as seed
// identity.githubLogin), so redeeming it completes the flow. Signed texts (Base64 DER SHA256withECDSA):
//   session        devicePub signs authText("jin-session", fp(sessionPub), ts)
//   link           devicePub signs DeviceLink.approveText(fp(devicePub), fp(linkPub), ts[, appId]);
//                  linkPub signs authText("jin-link-request", fp(linkPub), linkTs) (the asking app)
//   bind-ticket    devicePub signs authText("jin-bind-ticket", fp(devicePub), ts)
//   dossier/*      the root's device key signs "jin-dossier\nrootId:…\ndeviceId:…\nverb:…\nts:…"
package holdings.metanet.stubs

import org.json.JSONArray
import org.json.JSONObject

object IdentityDesk : Desk {
    private val tickets = HashMap<String, JSONObject>()
    private val dossiers = HashMap<String, Pair<MutableList<JSONObject>, JSONArray>>()

    override fun answer(court: CourtState, m: String, p: String, q: Map<String, String>, b: JSONObject?): JSONObject? = with(court) {
        when ("$m $p") {
            "POST /v1/device/session" -> {
                val s = fp(b!!.optString("sessionPub"))
                sessions[s] = signed(b) { "jin-session\n$s\n${b.optLong("ts")}" }.also { me(it) }
                JSONObject().put("ok", true)
            }
            "POST /v1/device/link" -> {
                val link = fp(b!!.optString("linkPub"))
                val app = b.optString("appId").ifEmpty { null }
                val fp = signed(b) { listOfNotNull("jin-device-link v1", "approver:$it", "device:$link", app?.let { "app:$it" }, "ts:${b.optLong("ts")}").joinToString("\n") }
                if (Math.abs(now() - b.optLong("linkTs")) > 300_000) throw Refused(401, "STALE", "The link request is too old.")
                if (!verify(b.optString("linkPub"), "jin-link-request\n$link\n${b.optLong("linkTs")}", b.optString("linkSig")))
                    throw Refused(401, "BAD_SIG", "The asking app didn't sign this request.")
                bound[link] = me(fp)
                JSONObject().put("ok", true).put("paymail", bound[link])
            }
            "POST /v1/court/owner/claim/v2/proof/start" -> {
                claims[b!!.optString("claimId")] ?: throw Refused(404, "NO_CLAIM", "No such claim.")
                JSONObject().put("ok", true).put("authorizeUrl", "https://api.example/v1/court/owner/github/authorize?claim=${b.optString("claimId")}")
            }
            "POST /v1/court/owner/github/native/start" -> {
                val t = hex(12)
                tickets[t] = JSONObject().put("devicePub", b!!.optString("devicePub")).put("rootId", "root-gh-" + hex(6))
                JSONObject().put("ok", true).put("ticket", t).put("authorizeUrl", "https://api.example/v1/court/owner/github/authorize?ticket=$t")
            }
            "GET /v1/court/owner/github/native/ticket" -> {
                val t = tickets[q["ticket"]] ?: throw Refused(404, "NO_TICKET", "No such ticket.")
                val rid = t.getString("rootId")
                roots.putIfAbsent(rid, emptyList()); rootKeys.putIfAbsent(rid, t.getString("devicePub"))
                JSONObject().put("ok", true).put("rootId", rid).put("login", seed.optJSONObject("identity")?.optString("githubLogin"))
                    .put("companies", seed.optJSONObject("identity")?.optJSONArray("companies"))
                    .put("steps", JSONArray().put(JSONObject().put("step", "founder-token").put("outcome", "chained"))
                        .put(JSONObject().put("step", "device-bind").put("outcome", if (t.has("paymail")) "bound" else "not_bound")))
            }
            "POST /v1/device/bind-ticket" -> {
                val t = tickets[b!!.optString("ticket")] ?: throw Refused(404, "NO_TICKET", "No such ticket.")
                val fp = signed(b) { "jin-bind-ticket\n$it\n${b.optLong("ts")}" }
                if (fp(t.getString("devicePub")) != fp) throw Refused(403, "NOT_THIS_PHONE", "That ticket was issued to another phone.")
                val pm = b.optString("paymail")
                val rid = t.getString("rootId")
                roots[rid] = (roots[rid].orEmpty() + pm).distinct()
                bound[fp] = pm; t.put("paymail", pm)
                JSONObject().put("ok", true).put("paymail", pm)
            }
            "POST /v1/dossier/first-meeting", "POST /v1/dossier/review" -> {
                val rid = b!!.optString("rootId")
                val key = rootKeys[rid] ?: throw Refused(404, "NO_ROOT", "No such identity root.")
                b.put("devicePub", key)
                val dev = signed(b) { "jin-dossier\nrootId:$rid\ndeviceId:$it\nverb:${b.optString("verb")}\nts:${b.optLong("ts")}" }
                if (dev != b.optString("deviceId")) throw Refused(403, "NOT_THIS_PHONE", "That isn't the phone that proved this root.")
                val (facts, rules) = dossiers.getOrPut(rid) {
                    seed.optJSONObject("identity")?.optJSONArray("dossier").objs().map { JSONObject(it.toString()) }.toMutableList() to JSONArray()
                }
                if (p.endsWith("review")) {
                    val f = facts.firstOrNull { it.optString("id") == b.optString("factId") } ?: throw Refused(404, "NO_FACT", "No such fact.")
                    when (b.optString("action")) {
                        "correct" -> f.put("value", b.optString("value")).put("source", "You corrected it")
                        "forget" -> facts.remove(f)
                        "never-learn" -> { facts.remove(f); rules.put("Never learn: ${f.optString("label")}") }
                        else -> throw Refused(400, "BAD_ACTION", "correct, forget or never-learn")
                    }
                }
                JSONObject().put("ok", true).put("dossier", JSONObject().put("facts", JSONArray(facts)).put("rules", rules))
            }
            else -> null
        }
    }
}
