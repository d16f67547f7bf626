package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Binds the paymail to the device first, then redeems the ticket: POST
 * bind-ticket with a payload signed by this phone's key. Only on HTTP 200 is
 * the paymail stored and a session key registered; otherwise the court's
 * answer becomes the sign-in note. Returns to the claim screen with the ticket
 * restored either way.
 */
class BindTicketThenRedeemTask(
    private val ticket: String,
    private val paymail: String,
    private val host: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val devicePub = DeviceKey.publicKeyB64()
        val deviceId = DeviceSignin.fingerprint(devicePub)
        val ts = System.currentTimeMillis()
        // The signed text binds the device id to this ts; the same ts goes in the body.
        val sig = DeviceKey.sign(DeviceSignin.bindTicketText(deviceId, ts))
        val body = JSONObject().put("ticket", ticket).put("paymail", paymail)
            .put("devicePub", devicePub).put("ts", ts).put("sig", sig)
        val (code, json) = DeviceSignin.postTo("https://api.example/v1/device/bind-ticket", body)
        host.ui.post {
            // Only the status code is checked, not any ok flag in the body.
            if (code == 200) {
                // The court's paymail wins; an empty one falls back to the requested paymail.
                val bound = json.optString("paymail").ifEmpty { paymail }
                host.dev().edit().putString("paymail", bound).remove("signinPaymail").apply()
                if (host.myPaymail() == null) host.setMyPaymail(bound)
                thread { host.registerSessionKey() }
                host.snack("✓ Signed in as $bound")
            } else {
                // On failure the stored paymail is left untouched.
                host.signinNote = "Claim done, but the device bind said: " +
                    json.optString("spoken", json.optString("error", "try again"))
            }
            // On both paths the ticket is restored, the claim screen reopened and the ticket
            // fetched again.
            host.claimTicket = ticket
            host.open("claim"); host.fetchClaimTicket()
        }
    }
}
