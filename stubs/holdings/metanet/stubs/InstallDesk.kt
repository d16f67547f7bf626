// Stands in for the court's install paths (see Desks.kt).
package holdings.metanet.stubs

import org.json.JSONObject

object InstallDesk : Desk {
    override fun answer(court: CourtState, m: String, p: String, q: Map<String, String>, b: JSONObject?): JSONObject? = null
}
