/*
 * Builds the progress screen from a dashboard object. It shows a summary card, then a section and
 * card per subject listing its units, then a transcript card. A response without ok true shows
 * only a hint note. Views are appended through the activity's card, row and section helpers.
 */
package holdings.metanet.jinbrowser

import org.json.JSONObject

internal class SchoolProgressRender(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(d: JSONObject) {
        if (!d.optBoolean("ok")) {
            activity.note("Finish your first lesson and your progress shows here.")
            return
        }
        // Missing level or streak objects become empty ones, so the lookups below yield blanks and
        // zeros.
        val lv = d.optJSONObject("level") ?: JSONObject()
        val st = d.optJSONObject("streak") ?: JSONObject()
        activity.card { c ->
            activity.row(c, "Level", null, "${lv.optString("name")} · ${lv.optInt("xp")} XP")
            activity.row(c, "Streak", null, "🔥 ${st.optInt("days")} (best ${st.optInt("best")})")
            activity.row(c, "Study time", null, "${d.optDouble("hours")} h")
            // isNull covers both a missing key and JSON null, so either shows a dash.
            activity.row(c, "Accuracy", null, if (d.isNull("accuracy")) "–" else "${d.optInt("accuracy")}% of ${d.optInt("answered")}")
            // The tappable review row appears only when at least one item is due.
            if (d.optInt("reviewDue") > 0)
                activity.row(c, "Review due", "Tap to review now", "${d.optInt("reviewDue")}", { activity.open("school/review") })
        }
        for (sub in activity.objs(d.optJSONArray("subjects"))) {
            activity.section("${sub.optString("title")}  ${sub.optInt("done")}/${sub.optInt("total")}")
            activity.card { c ->
                for (u in activity.objs(sub.optJSONArray("units")))
                    // For band Beginner with 2 of 5 done and mastery 40, the text is "Beginner ·
                    // 2/5 lessons · mastery 40%". A blank band drops the prefix, and complete
                    // units get the 🎓 value.
                    activity.row(
                        c,
                        u.optString("title"),
                        "${u.optString("band").let { if (it.isBlank()) "" else "$it · " } }${u.optInt("done")}/${u.optInt("total")} lessons · mastery ${u.optInt("mastery")}%",
                        if (u.optBoolean("complete")) "🎓" else null
                    )
            }
        }
        activity.section("Transcript")
        activity.card { c ->
            val certs = activity.objs(d.optJSONObject("transcript")?.optJSONArray("courses"))
            if (certs.isEmpty()) c.addView(activity.text("No units completed yet.", 14f, activity.muted))
            for (k in certs)
                // The certificate id is appended only when present; a blank value or the text null
                // is skipped.
                activity.row(c, "🎓 ${k.optString("title")}", "${k.optString("subject")} · ${k.optString("completed")}${k.optString("certificateId").let { if (it.isBlank() || it == "null") "" else " · $it" }}", null)
        }
    }

}
