package holdings.metanet.jinbrowser

import android.content.Context
import android.widget.LinearLayout
import holdings.metanet.jincore.JinResolver

/** The lookup task for [MainActivity.nameLookup]. */
internal class NameLookupTask(
    private val n: String,
    private val activity: MainActivity,
    private val my: Int,
    private val out: LinearLayout,
) : () -> Unit {
    override fun invoke() {
        // Any exception becomes a Failure; a null message shows as "offline".
        val r = try { JinResolver.resolve("$n.bsv") } catch (e: Exception) { JinResolver.Result.Failure(n, e.message ?: "offline") }
        // Result views are changed only inside this posted block.
        activity.ui.post {
            // A newer lookup has started; drop this result.
            if (my != activity.token) return@post
            // Each finished lookup replaces the previous result.
            out.removeAllViews()
            when (r) {
                is JinResolver.Result.Paymail -> if (r.pubkey != null) {
                    activity.also { a ->
                        out.addView(a.pill("TAKEN", a.gold))
                        // A missing or blank profile name falls back to the handle.
                        out.addView(a.text("$n.bsv belongs to ${(r.profile?.optString("name")?.takeIf { it.isNotBlank() } ?: r.handle)}",
                            15f, a.cream).apply { setPadding(0, a.dp(6), 0, 0) })
                        // Shows the first 12 and last 6 key characters.
                        out.addView(a.text("Key ${r.pubkey!!.take(12)}…${r.pubkey!!.takeLast(6)}", 12f, a.muted))
                        a.buttons(out, a.button("Open") { a.open("paymail/${r.handle}") })
                        // Remember what was looked up.
                        val recent = (listOf(n) + a.nameHistory().filter { it != n }).take(10)
                        // Only taken names reach the history.
                        a.getSharedPreferences("names", Context.MODE_PRIVATE).edit().putString("recent", recent.joinToString(",")).apply()
                    }
                } else { out.addView(activity.pill("FREE", activity.green)); out.addView(activity.text("No one holds $n.bsv yet.", 15f, activity.cream)) }
                is JinResolver.Result.Failure ->
                    if ("404" in r.reason || r.reason.contains("not found", ignoreCase = true)) {
                        out.addView(activity.pill("FREE", activity.green)); out.addView(activity.text("No one holds $n.bsv yet.", 15f, activity.cream))
                    } else out.addView(activity.text("Couldn't check: ${r.reason}", 14f, activity.red))
                else -> out.addView(activity.text("Couldn't check that name.", 14f, activity.red))
            }
        }
    }
}
