package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import holdings.metanet.jincore.SessionKey
import org.json.JSONObject

/**
 * Server sign-out, authenticated by the device key signing a timestamped sign-out text.
 */
class SignoutPostTask(private val owner: MainActivity) : () -> Unit {
    override fun invoke() {
        val devicePub = DeviceKey.publicKeyB64()
        val ts = System.currentTimeMillis()
        val auth = JSONObject().put("devicePub", devicePub).put("ts", ts)
            .put("sig", DeviceKey.sign(DeviceSignin.authText("jin-signout", DeviceSignin.fingerprint(devicePub), ts)))
        val (code, body) = DeviceSignin.post("signout", auth)
        owner.ui.post {
            if (code == 200) {
                // Saved sign-in data and the session key are dropped only on a 200; the mark keeps the next start from restoring.
                owner.dev().edit().clear().putBoolean("signed_out", true).apply()
                SessionKey.delete()
                owner.snack("Signed out this phone")
            } else owner.signinNote = "Sign-out failed: ${body.optString("error", "HTTP $code")}"
            if (owner.route == "signin") owner.rerender()
        }
    }
}
