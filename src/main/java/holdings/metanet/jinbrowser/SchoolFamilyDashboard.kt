/*
 * Fetches one learner's dashboard and turns it into a two-line summary in the given TextView. The
 * request runs on whatever thread invokes this. Only the text update is posted to activity.ui, and
 * it is skipped if the token captured at creation no longer matches the activity's.
 */
package holdings.metanet.jinbrowser

import android.widget.TextView
import holdings.metanet.jincore.JinResolver
import org.json.JSONObject

internal class SchoolFamilyDashboard(private val activity: MainActivity, private val learner: JSONObject, private val myToken: Int, private val line: TextView) : () -> Unit {
    override fun invoke() {
        // Stays null if the request throws or the body is not valid JSON, which selects the
        // unreachable message below.
        var dash: JSONObject? = null
        try {
            val (_, body) =
                JinResolver.getWith("https://api.example/v1/court/academy/learn/dashboard", mapOf("x-jin-learner" to learner.optString("key")))
            dash = JSONObject(body)
        } catch (e: Exception) {}
        activity.ui.post {
            // Drop the result if the screen was re-rendered meanwhile
            if (myToken != activity.token) return@post
                            // There are three outcomes: no response, a response without ok true,
                            // or the full summary.
                            line.text = if (dash == null) "Can't reach the school right now."
                            else if (!dash.optBoolean("ok")) "No lessons yet."
                            else {
                                val lv = dash.optJSONObject("level") ?: JSONObject()
                                // Certificates are the number of courses in the transcript, and 0
                                // when either object is absent.
                                val certs = dash.optJSONObject("transcript")
                                    ?.optJSONArray("courses")?.length() ?: 0
                                val name = lv.optString("name")
                                val xp = lv.optInt("xp")
                                val days = dash.optJSONObject("streak")?.optInt("days") ?: 0
                                // A missing or JSON-null accuracy shows a dash rather than 0%.
                                val acc = if (dash.isNull("accuracy")) "–" else "${dash.optInt("accuracy")}%"
                                // Only subjects with done above 0 are listed, e.g. Math with 3 of
                                // 10 gives "Math 3/10". If none qualify, the second line reads No
                                // lessons yet.
                                val units = activity.objs(dash.optJSONArray("subjects"))
                                    .filter { it.optInt("done") > 0 }
                                    .joinToString(" · ") {
                                        "${it.optString("title")} ${it.optInt("done")}/${it.optInt("total")}"
                                    }
                                "$name · $xp XP · 🔥 $days · accuracy $acc · $certs certificates" +
                                    "\n" + units.ifBlank { "No lessons yet" }
                            }
        }
    }

}
