package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import holdings.metanet.jincore.Signed

import org.json.JSONObject

/** Signs a square post with the device key, sends it, and reports the
 *  outcome on the UI thread. */
class SquarePostTask(
    private val text: String,
    private val replyTo: Int?,
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        val pub = DeviceKey.publicKeyB64()
        val ts = System.currentTimeMillis()
        val fp = DeviceSignin.fingerprint(pub)
        // The signed message and the body carry the same ts, text and reply target.
        val sig = DeviceKey.sign(Signed.squarePost(fp, ts, text, replyTo))
        val body = JSONObject()
            .put("devicePub", pub)
            .put("ts", ts)
            .put("text", text)
            .put("replyTo", replyTo ?: JSONObject.NULL)
            .put("sig", sig)
        val (code, r) = DeviceSignin.postTo("https://api.example/v1/social/square/post", body)
        activity.ui.post {
            if (code == 200) {
                activity.draft = ""
                activity.replyTo = null
                activity.snack("✓ Posted")
            } else {
                // For other codes the message falls back from error, to code, to "HTTP <status>".
                val msg = when (r.optString("code")) {
                    "NOT_SIGNED_IN" -> "Sign this phone in first"
                    "SLOW_DOWN" -> "Too many posts — wait a minute"
                    else -> "Not posted: ${r.optString("error", r.optString("code", "HTTP $code"))}"
                }
                activity.snack(msg)
            }
            // Rerender only while a social route is showing; any other screen is left as it is.
            if (activity.route.startsWith("social")) activity.rerender()
        }
    }
}
