package holdings.metanet.jinbrowser

import org.json.JSONObject

internal class SigninChallengeCopy(private val activity: MainActivity, private val ch: JSONObject) : () -> Unit {
    override fun invoke() {
        // Copies the same message field shown on screen, so the copy matches the display.
        activity.copy("Challenge", ch.optString("message"))
    }
}
