// Stands in for the court's identity paths (see Desks.kt).
package holdings.metanet.stubs

import org.json.JSONObject

object IdentityDesk : Desk {
    override fun answer(court: CourtState, m: String, p: String, q: Map<String, String>, b: JSONObject?): JSONObject? = null
}
