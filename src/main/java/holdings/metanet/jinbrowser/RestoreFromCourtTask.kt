/*
 * Asks the court to restore this device's claim by sending a signed attestation of the device key
 * and the current time. If the result is Bound, it stores the paymail and rootId and starts
 * session-key registration. A snackbar describing the result is posted whether or not the restore
 * bound.
 */
package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

internal class RestoreFromCourtTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val pub = DeviceKey.publicKeyB64()
        val ts = System.currentTimeMillis()
        // The signature covers the key's fingerprint and the same ts value that is sent in the
        // body.
        val att = DeviceKey.sign(DeviceSignin.attestText(DeviceSignin.fingerprint(pub), ts))
        val body = JSONObject()
            .put("devicePub", pub).put("ts", ts).put("sig", att)
            .put("knownPaymails", JSONArray())

        // rootId is sent only when one is already held; otherwise the key is left out of the body.
        activity.claimRootId?.let { body.put("rootId", it) }

        val r = ClaimState.restoreFrom(DeviceSignin.postSigned("attest", body))
        if (r is ClaimState.Restore.Bound) {
            activity.dev().edit().putString("paymail", r.paymail).apply()
            // An existing paymail is kept, and the restored one fills it only when none is set.
            if (activity.myPaymail() == null) activity.setMyPaymail(r.paymail)
            // Take the identity that goes with this paymail.
            if (r.rootId != null) {
                activity.claimRootId = r.rootId
                activity.claimStore().edit().putString("rootId", r.rootId).apply()
            }
            // Register a fresh session key in the background.
            thread(block = RestoreFromCourtRegister(activity))
        }
        activity.ui.post {
            activity.snack(ClaimState.restoreNote(r))
            // Rerender happens only on the claim or signin route; other screens just get the
            // snackbar.
            if (activity.route == "claim" || activity.route == "signin") activity.rerender()
        }
    }
}
