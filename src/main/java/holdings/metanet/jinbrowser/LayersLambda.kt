/*
 * Turns the first reply's "teams" array into one card per team. Each card holds a header row with
 * the dimension and name plus a status pill, then the role, then a building line when one is
 * known.
 */
package holdings.metanet.jinbrowser

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

import holdings.metanet.jincore.Api

class LayersLambda(private val activity: MainActivity) : (List<Api.Reply>) -> Unit {
    override fun invoke(list: List<Api.Reply>) {
        // Only the first reply is read, and an empty list makes this throw.
        val reply = list[0]
        for (t in activity.objs(reply.json?.optJSONArray("teams"))) activity.card { c: LinearLayout ->
            c.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(activity.text("${t.optString("dimension")}  ${t.optString("name")}", 17f, activity.gold, true, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // This is null when "live" is absent, so the pill has three cases: true gives
                // green LIVE, false gives red DOWN, and null gives a muted dash.
                val up = t.optJSONObject("live")?.optBoolean("up")
                addView(activity.pill(if (up == true) "LIVE" else if (up == false) "DOWN" else "—", if (up == true) activity.green else if (up == false) activity.red else activity.muted))
            })
            c.addView(activity.text(t.optString("role"), 14f, activity.cream))
            // A building line is added only for a String value other than "unknown", so missing or
            // non-string values add nothing.
            t.opt("building").let { if (it is String && it != "unknown") c.addView(activity.text("Building: $it", 13f, activity.muted)) }
        }
    }
}
