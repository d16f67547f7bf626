package holdings.metanet.jinbrowser

import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * A callback that renders a learn subject: its progress, the next lesson and its units.
 */
internal class LearnSubjectCallback(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(s: JSONObject) {
                // A reply without ok shows only its reason, and nothing else is drawn.
                if (!s.optBoolean("ok")) { activity.note(s.optString("reason")); return }

                // The title goes into the first child of content only when that child is a
                // TextView. Otherwise it is skipped.
                val header = activity.content.getChildAt(0) as? TextView
                if (header != null) header.text = "${s.optString("icon")} ${s.optString("title")}"
                activity.content.addView(
                    activity.progressBar(s.optInt("done"), s.optInt("total")),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                )
                activity.note("${s.optInt("done")} of ${s.optInt("total")} lessons")

                // Continue leads to the next lesson and sits above the units.
                val next = s.optString("nextStepId").ifBlank { null }?.takeIf { it != "null" }
                // next is null when the id is missing, blank or a JSON null, which optString
                // returns as the text "null". In that case no Continue or Start button is drawn.
                if (next != null) {
                    activity.content.addView(
                        activity.button(if (s.optInt("done") > 0) "Continue" else "Start") { LearnSubjectNextAction(activity, next)() },
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            .apply { topMargin = activity.dp(6); bottomMargin = activity.dp(8) }
                    )
                }

                activity.objs(s.optJSONArray("units")).forEachIndexed { unitIndex, u ->
                    val steps = activity.objs(u.optJSONArray("steps"))
                    val current = steps.any { it.optString("state") == "current" }
                    val done = u.optInt("done"); val total = u.optInt("total")
                    // The cap shows whenever done equals total, so a unit with no lessons (0/0)
                    // shows it too.
                    activity.section("Unit ${unitIndex + 1} · ${u.optString("title")}  $done/$total${if (done == total) " 🎓" else ""}")
                    // && binds tighter than ||, so the first unit opens only when the whole
                    // subject has zero lessons done.
                    if (current || done == total || unitIndex == 0 && s.optInt("done") == 0) {
                        // The unit you are in, the unit you have finished, and the first one for a
                        // beginner are all expanded. Only a unit still ahead of you is folded away.
                        activity.card {
                            steps.forEachIndexed { i, st ->
                                val state = st.optString("state")
                                // Steps that are neither done nor current show their 1-based
                                // position.
                                val lead = when (state) { "done" -> "✓"; "current" -> "▶"; else -> "${i + 1}" }
                                activity.row(this, "$lead   ${st.optString("title")}", null) { LearnSubjectStepAction(activity, st)() }
                            }
                        }
                    } else {
                        // A unit still ahead of you is folded into a single row showing its lesson count.
                        activity.card {
                            activity.row(this, "$total lessons", null) {
                                // You start it at its first pending lesson. A finished unit starts
                                // over from its beginning.
                                val first = steps.firstOrNull { it.optString("state") != "done" } ?: steps.first()
                                activity.open("school/learn/${Uri.encode(first.optString("id"))}")
                            }
                        }
                    }
                }
    }
}
