package holdings.metanet.jinbrowser

import android.net.Uri
import android.widget.LinearLayout
import android.widget.ProgressBar
import holdings.metanet.jincore.DeviceSignin
import holdings.metanet.jincore.JinResolver
import holdings.metanet.jincore.LearnerKey
import holdings.metanet.jincore.Signed
import org.json.JSONObject

/** Background fetch of the exam `paper` for the [holdings.metanet.jincore.Signed.learnerSeat]
 *  of the device key; posts the parsed paper (or a `{error}` JSON on failure)
 *  to the UI thread, guarded by the render token. */
internal class ExamLoader(
    private val id: String,
    private val activity: MainActivity,
    private val my: Int,
    private val spinner: ProgressBar,
) : () -> Unit {
    override fun invoke() {
        // Any failure (key, network, JSON parse or a non-ok reply) becomes an `{error}` object.
        // The UI side then only checks `has("error")`.
        val paper = try {
            // The seat is derived from the fingerprint of the learner's public key.
            val seat = Signed.learnerSeat(
                DeviceSignin.fingerprint(LearnerKey.publicKeyB64())
            )
            val (status, body) = JinResolver.get(
                "https://court.example/v1/court/academy/paper" +
                    "?course=${Uri.encode(id)}&seat=${Uri.encode(seat)}"
            )
            // The body is parsed before the status check so a non-200 reply can still supply its
            // reason. A non-JSON body throws.
            val json = JSONObject(body)
            if (status != 200 || !json.optBoolean("ok")) {
                // The message prefers `reason`, then `code`, then "HTTP <status>", e.g. "HTTP
                // 503".
                throw IllegalStateException(
                    json.optString("reason", json.optString("code", "HTTP $status"))
                )
            }
            json
        } catch (e: Exception) {
            JSONObject().apply { put("error", e.message ?: "couldn't load the exam") }
        }
        activity.ui.post {
            // A newer render changed the token. This stale result is dropped so it can't draw onto
            // another screen.
            if (my != activity.token) return@post
            activity.content.removeView(spinner)
            if (paper.has("error")) {
                activity.card { ExamErrorCard(activity, paper)(it) }
            } else {
                activity.examPaper = paper
                activity.examForm(id, paper)
            }
        }
    }
}
