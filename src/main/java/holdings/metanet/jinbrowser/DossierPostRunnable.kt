/*
 * Builds a signed request body and posts it. It always delivers a result to onReply through
 * activity.ui, whether the request succeeds or throws.
 */
package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import org.json.JSONObject

/**
 * Signs the claim with the device key, posts it to the dossier endpoint and
 * hands the reply to onReply on the UI thread.
 */
class DossierPostRunnable(
    private val extra: JSONObject,
    private val rid: String,
    private val verb: String,
    private val activity: MainActivity,
    private val onReply: (Int, JSONObject) -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            val pub = DeviceKey.publicKeyB64()
            val fp = DeviceSignin.fingerprint(pub)
            val ts = System.currentTimeMillis()
            val body = JSONObject()
            // Extra fields are copied first, so rootId, deviceId, verb, ts and sig overwrite any
            // keys of the same name.
            for (k in extra.keys()) body.put(k, extra.opt(k))
            body.put("rootId", rid).put("deviceId", fp).put("verb", verb).put("ts", ts)
            body.put("sig", DeviceKey.sign(activity.canonicalClaim(rid, fp, verb, ts)))
            // The path is the verb with any dossier- prefix removed, so dossier-review yields
            // review.
            val res = DeviceSignin.postTo(
                "https://court.example/v1/dossier/" + verb.removePrefix("dossier-"),
                body,
            )
            activity.ui.post { onReply(res.first, res.second) }
        } catch (e: Exception) {
            activity.ui.post {
                // Any failure replies with code -1 and ok false, using the exception message or
                // offline.
                onReply(-1, JSONObject().put("ok", false).put("error", e.message ?: "offline"))
            }
        }
    }
}
