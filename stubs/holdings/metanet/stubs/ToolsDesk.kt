// Stands in for the web the browser tools reach (see Desks.kt), on any host of stubs/hosts:
//   GET <seed pages key>                 a web page (text/html), e.g. https://app.example/articles/hive.html
//   GET /.well-known/bsvalias            the name host's paymail capability document (https://names.example)
//   GET /v1/names/id/<alias>@<domain>    its identity answer: {handle, pubkey} for a seed `names` entry, else 404
//   GET https://app.example/<route>      the shell's plain page for a route (Browse.urlFor)
package holdings.metanet.stubs

import org.json.JSONObject

object ToolsDesk : Desk {
    override fun answer(court: CourtState, m: String, p: String, q: Map<String, String>, b: JSONObject?): JSONObject? {
        if (m != "GET") return null
        court.seed.optJSONObject("pages")?.optString(p, null)?.let { return JSONObject().put("text/html", it) }
        if (p == "/.well-known/bsvalias") return JSONObject().put("bsvalias", "1.0")
            .put("capabilities", JSONObject().put("pki", "https://names.example/v1/names/id/{alias}@{domain.tld}"))
        if (q["host"] == "app.example") return JSONObject().put("text/html", "<html><head><title>Jin</title></head><body><p>The shell's page for ${p.removePrefix("/")}.</p></body></html>")
        if (!p.startsWith("/v1/names/id/")) return null
        val handle = p.removePrefix("/v1/names/id/")
        val n = court.list("names").firstOrNull { "${it.optString("name")}@capsa.bsv" == handle }
            ?: throw Refused(404, "NOT_FOUND", "No one holds $handle")
        return JSONObject().put("handle", handle).put("pubkey", n.optString("pubkey"))
    }
}
