/*
 * Fetches each path through the activity's api on the calling thread, then posts all rendering to
 * the UI handler. The posted block discards the result when the activity's token has changed or
 * the activity is finishing. Otherwise it removes the spinner, shows an offline pill if any reply
 * has a saved time, and hands the replies to build only when at least one carries JSON. If none
 * does, it shows a retry card.
 */
package holdings.metanet.jinbrowser

import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import holdings.metanet.jincore.Api
import java.text.DateFormat
import java.util.Date

/**
 * A task that runs load off the UI thread.
 */
internal class LoadTask(
    private val paths: List<String>,
    private val activity: MainActivity,
    private val myToken: Int,
    private val spinner: ProgressBar,
    private val build: (List<Api.Reply>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Replies keep the order of paths, so build can read them by the same index the paths were
        // given in.
        val replies = paths.map { activity.api.get(it) }
                    activity.ui.post {
                        // If the activity's token no longer equals the one captured when this load
                        // began, the result is dropped rather than drawn.
                        if (myToken != activity.token || activity.isFinishing) return@post
                        activity.content.removeView(spinner)
                        // Offline names itself with the time of the oldest saved reply.
                        replies.mapNotNull { it.savedAt }.minOrNull()?.let { ago ->
                            activity.content.addView(
                                    activity.pill("Offline · saved ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ago))}", activity.warn),
                                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                            .apply { bottomMargin = activity.dp(8) }
                            )
                        }
                        if (replies.any { it.json != null }) {
                            // A screen that fails to render shows an error card instead of
                            // taking the activity down.
                            try {
                                build(replies)
                            } catch (e: Throwable) {
                                Log.e("Jin", "build ${activity.route}", e)
                                activity.card {
                                    addView(activity.text("This screen couldn't read the court's answer: ${e.message}", 14f, activity.cream))
                                }
                            }
                        } else activity.card {
                            addView(activity.text("Can't reach the court right now.", 16f, activity.cream, true))
                            // Only the first reply's error is shown, or an empty line if it has
                            // none.
                            addView(activity.text(replies.first().error ?: "", 13f, activity.muted))
                            activity.buttons(this, activity.button("Try again") { activity.rerender() })
                        }
                    }
    }
}
