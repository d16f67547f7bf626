// Stands in for further parts of the court (school, hive nodes, identity, installs, browser tools): each desk
// answers the paths of its part, or null, after CourtState's own paths.
package holdings.metanet.stubs

import org.json.JSONObject

interface Desk {
    /** The reply to [m] [p] (query [q], POST body [b]), or null when the path is not this desk's. Throw [Refused] to turn it down. */
    fun answer(court: CourtState, m: String, p: String, q: Map<String, String>, b: JSONObject?): JSONObject?
}

/** The desks CourtState asks, in order. */
val desks: List<Desk> = listOf(SchoolDesk, HiveDesk, IdentityDesk, InstallDesk, ToolsDesk)
