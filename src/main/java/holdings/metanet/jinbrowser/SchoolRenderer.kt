/*
 * Draws the school hub into the activity's content from one hub object. Any missing field falls
 * back to an empty or zero value rather than failing.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

import org.json.JSONObject

// School hub: streak and level pills, an optional continue card, the subjects card and navigation buttons.
class SchoolRenderer(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(h: JSONObject) {
        // A missing level or streak becomes an empty object, so the pills show 0 days, a blank
        // name and 0 XP.
        val level = h.optJSONObject("level") ?: JSONObject()
        val streak = h.optJSONObject("streak") ?: JSONObject()
        activity.content.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // "day" is plural for every count except exactly 1, so 1 day, 0 days and 3 days. The
            // right margin spaces this pill from the level pill.
            addView(activity.pill("🔥 ${streak.optInt("days")} day${if (streak.optInt("days") == 1) "" else "s"}", activity.gold),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = activity.dp(8) })
            addView(activity.pill("${level.optString("name")} · ${level.optInt("xp")} XP", activity.gold))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = activity.dp(10) })
        val cont = h.optJSONObject("continue")
        // With a continue object, its card comes first and a heading offers subjects as the
        // alternative; without one, a short how-it-works note shows instead.
        if (cont != null) { activity.card(body = SchoolContinueContent(activity, cont)); activity.section("Or pick a subject") }
        else activity.note("Pick a subject. You learn one short lesson at a time, then answer one quick question.")
        activity.card(body = SchoolSubjectsContent(activity, h))
        // The certificate note appears only when the count is above zero.
        if (h.optInt("certificates") > 0) activity.note("🎓 ${h.optInt("certificates")} unit certificates earned")
        // Two rows of two buttons, each opening a school subpage through activity.open.
        activity.buttons(activity.content,
            activity.button("Review", false, SchoolReviewAction(activity)),
            activity.button("My progress", false, SchoolProgressAction(activity)))
        activity.buttons(activity.content,
            activity.button("Settings", false, SchoolSettingsAction(activity)),
            activity.button("Formal exams", false, SchoolExamsAction(activity)))
    }
}
