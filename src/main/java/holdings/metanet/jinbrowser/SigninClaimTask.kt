package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import org.json.JSONObject

/**
 * Signs the challenge message with the device key and submits that with the given identity
 * signature.
 */
class SigninClaimTask(private val ch: JSONObject, private val sig: String, private val owner: MainActivity) : () -> Unit {
    override fun invoke() {
        val r = DeviceSignin.postSigned("claim", JSONObject()
            .put("id", ch.optString("id"))
            .put("signature", sig)
            .put("deviceSignature", DeviceKey.sign(ch.optString("message"))))
        owner.ui.post {
            // The challenge is one-time, so it is cleared whatever the reply; any failure needs a
            // new one.
            owner.challenge = null
            val ok = (r as? DeviceSignin.CourtReply.Answered)?.takeIf { it.code == 200 }?.body
            if (ok != null) {
                // A blank or missing seat becomes null, so no empty agent is stored.
                val agent = ok.optJSONObject("agent")?.optString("seat")?.takeIf { !it.isNullOrBlank() }
                owner.dev().edit().putString("paymail", ok.optString("paymail")).putString("agent", agent).apply()
                if (owner.myPaymail() == null) owner.setMyPaymail(ok.optString("paymail"))
                owner.signinNote = null
                owner.snack("✓ Signed in as ${ok.optString("paymail")}")
            } else owner.signinNote = "${r.note()} Get a new challenge and try again."
            if (owner.route == "signin") owner.rerender()
        }
    }
}
