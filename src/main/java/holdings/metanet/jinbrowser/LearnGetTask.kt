/*
 * Fetches one school page from the learn endpoint with the learner token, then posts the outcome
 * to the UI thread, which removes the spinner and either builds the page or shows a fallback card.
 * On the worker side, failures are sorted into an invalid-key message or a null object, and any
 * other outcome is a parsed body. The token check drops responses for pages that are no longer
 * current.
 */
package holdings.metanet.jinbrowser

import android.util.Log
import android.widget.ProgressBar
import holdings.metanet.jincore.Family
import holdings.metanet.jincore.JinResolver
import org.json.JSONObject

internal class LearnGetTask(
    private val path: String,
    private val activity: MainActivity,
    private val my: Int,
    private val spinner: ProgressBar,
    private val build: (JSONObject) -> Unit
) : () -> Unit {
    override fun invoke() {
                var obj: JSONObject? = null
                var badKey: String? = null
                try {
                    val (code, body) = JinResolver.getWith(
                        "https://court.example/v1/court/academy/learn$path",
                        mapOf("x-jin-learner" to activity.learnToken())
                    )
                    obj = JSONObject(body)
                    // The body is parsed before the status check. A 5xx reply becomes a failure
                    // even when its body is JSON, while a 4xx with a JSON body still reaches
                    // build.
                    if (code >= 500) error("HTTP $code")
                } catch (k: Family.InvalidLearnerKey) {
                    badKey = k.message
                    obj = null
                } catch (e: Exception) {
                    obj = null
                }
                // These are copied into vals so the posted lambda captures fixed values instead of
                // the mutable vars.
                val result = obj
                val bad = badKey
                activity.ui.post {
                    // A response for a page that is no longer current is dropped.
                    if (my != activity.token || activity.isFinishing) return@post
                    activity.content.removeView(spinner)
                    when {
                        bad != null -> activity.card { LearnGetBadKeyLambda(activity, bad)(it) }
                        result == null -> activity.card { LearnGetRetryLambda(activity)(it) }
                        else -> try {
                            build(result)
                        } catch (t: Throwable) {
                            Log.e("Jin", "school", t)
                            activity.card { LearnGetFailedLambda(activity)(it) }
                        }
                    }
                }
    }
}
