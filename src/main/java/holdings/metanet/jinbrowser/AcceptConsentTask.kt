/*
 * Signs a node owner-consent payload with the device key and posts it, with its raw fields, to the
 * court. It then reports the outcome on activity.ui and refreshes the consent offers.
 */
package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import holdings.metanet.jincore.Signed
import org.json.JSONObject

/**
 * Accepts a node owner-consent grant: signs the consent payload with the device key and
 * posts it to the court. The payload carries a hash of the consent line.
 */
internal class AcceptConsentTask(
    private val nodeId: String, private val grant: String, private val line: String,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val devicePub = DeviceKey.publicKeyB64()
        val fp = DeviceSignin.fingerprint(devicePub)
        val ts = System.currentTimeMillis()
        // The same ts and the raw line also go in the request body, so the signed payload can be
        // rebuilt from the posted fields. The line enters the payload only as its SHA-256 hex.
        val payload = listOf("jin-node-owner-consent v1", "device:$fp", "node:$nodeId",
            "grant:$grant", "line:${Signed.sha256Hex(line)}", "ts:$ts").joinToString("\n")
        val (code, resp) = DeviceSignin.postTo(
            "https://court.sample.example/v1/court/nodes/owner-consent/accept",
            JSONObject()
                .put("devicePub", devicePub).put("ts", ts).put("nodeId", nodeId)
                .put("grant", grant).put("line", line).put("sig", DeviceKey.sign(payload)))
        activity.ui.post {
            activity.snack(if (code == 200)
                "✓ Allowed. The node installs it on its next check-in."
            else "Not saved: ${resp.optString("error", "HTTP $code")}")
            // The cache is cleared after success and failure alike.
            activity.consentOffers = null
            if (activity.route == "consent") activity.loadConsentOffers()
        }
    }
}
