package holdings.metanet.jinbrowser

import holdings.metanet.jincore.Api
import org.json.JSONObject

/** Renders the node overview: aggregate node counts, the fleet card, the cell factory status when
 * one is reported, the members-only detail note and the node permissions card. */
internal class NodesLoaded(private val activity: MainActivity) : (List<Api.Reply>) -> Unit {
    /**
     * Expects at least three replies; fewer throws IndexOutOfBoundsException. Views are appended,
     * so call order is display order.
     */
    override fun invoke(replies: List<Api.Reply>) {
            // replies[0] carries the nodes, replies[1] the fallback counts and the detail rule,
            // replies[2] the cell factory status.
            val data = replies[0].json?.optJSONObject("nodes")
            // Counts from the nodes reply win; the second reply's counts are used only when the
            // first has none. With neither, both totals read 0.
            val counts = data?.optJSONObject("counts")
                ?: (replies[1].json)?.optJSONObject("counts")
            val online = counts?.optInt("online") ?: 0
            val enrolled = counts?.optInt("enrolled") ?: 0
            // Hero counts.
            activity.card(NodeCard(data, activity, online, enrolled))
            // Note shown when no non-blank detail rule is reported.
            val fallbackNote = "Device names, hardware and tasks are members-only and never shown here."
            activity.section("Fleet")
            activity.card(NodeStatusRows(activity, counts))
            // Cell factory status, only when it was reported.
            replies[2].json?.let { f ->
                activity.section("Cell factory")
                activity.card(FactoryPanel(f, activity))
            }
            // A missing or blank rule falls back to the fixed note above.
            val note = ((replies[1].json)?.optJSONObject("detailAcl")
                ?.optString("rule")?.takeIf { it.isNotBlank() } ?: fallbackNote)
            activity.note(note)
            activity.section("Node permissions")
            activity.card(ConsentRowPanel(activity))

        }
}
