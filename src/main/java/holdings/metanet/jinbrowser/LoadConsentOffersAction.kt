/*
 * Signs a device-keyed request for the owner-consent offers and sends it. The reply goes back
 * through activity.ui, which either stores the offers or shows the error.
 */
package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import org.json.JSONArray
import org.json.JSONObject

/** Loads the owner-consent offers made to this device's node and shows them on the UI thread. */
internal class LoadConsentOffersAction(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        val pub = DeviceKey.publicKeyB64()
        val ts = System.currentTimeMillis()
        // The signed text joins a fixed tag, the key's fingerprint and the same ts sent in the
        // body with newlines, so the signature covers the sent values.
        val body = JSONObject().put("devicePub", pub).put("ts", ts)
            .put("sig", DeviceKey.sign("jin-node-consent-offers\n" + DeviceSignin.fingerprint(pub) + "\n" + ts))
        val (code, res) = DeviceSignin.postTo("https://court.example/v1/court/nodes/owner-consent/offers", body)
        activity.ui.post {
            // A 200 reply with no "offers" array stores an empty array, which replaces any earlier
            // offers.
            if (code == 200) activity.consentOffers = res.optJSONArray("offers") ?: JSONArray()
            else activity.snack("Couldn't load: " + res.optString("error", "HTTP $code"))
            // On other screens the offers are only stored and are shown when the consent route
            // renders.
            if (activity.route == "consent") activity.rerender()
        }
    }
}
