package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import org.json.JSONObject
import java.util.Locale

/**
 * The factory card: the factory's event and reason with its phase, then the
 * intake counts of knowledge cells and of bundles applied and refused.
 */
internal class FactoryPanel(
    private val f: JSONObject,
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        val event = f.optJSONObject("factory")?.let {
            // Blank parts are dropped; event "stop" with reason "idle" reads "stop · idle".
            listOf(it.optString("event"), it.optString("reason")).filter { s -> s.isNotBlank() }.joinToString(" · ")
        }
        // Phase shows on the right only when not blank.
        if (event != null) activity.row(c, "Factory", event, f.optJSONObject("factory")?.optString("phase")?.takeIf { it.isNotBlank() })
        f.optJSONObject("intake")?.let { i ->
            val cells = String.format(Locale.US, "%,d", i.optLong("substrateCells"))
            activity.row(c, "Knowledge cells", "Built by Hive Nodes and accepted by the court", cells)
            // Missing totals show as 0.
            activity.row(c, "Bundles applied", "Refused: ${i.optInt("refusedTotal")}", "${i.optInt("appliedTotal")}")
        }
    }
}
