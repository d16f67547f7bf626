package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import org.json.JSONObject

/**
 * Requests a challenge for paymail p, binding it to this device's public key.
 */
class SigninStartTask(private val p: String, private val owner: MainActivity) : () -> Unit {
    override fun invoke() {
        val r = DeviceSignin.postSigned("challenge",
            JSONObject().put("paymail", p).put("devicePub", DeviceKey.publicKeyB64()))
        owner.ui.post {
            when (r) {
                is DeviceSignin.CourtReply.Answered -> if (r.code == 200) {
                    val b = r.body
                    // Keeps the challenge fields, tagged with the paymail they were issued for.
                    owner.challenge = JSONObject().put("id", b.optString("id"))
                        .put("message", b.optString("message")).put("expiresAt", b.optString("expiresAt")).put("paymail", p)
                } else owner.signinNote = r.note()
                is DeviceSignin.CourtReply.Silent -> owner.signinNote = r.note()
            }
            if (owner.route == "signin") owner.rerender()
        }
    }
}
