/*
 * Proves that the claim belongs to this phone. It regenerates the device key so that it is
 * attested under the claim's challenge, signs the attest text with that key, and posts the
 * attestation chain and the signature. Then it finalizes the claim. Every failure, from key
 * generation to a non-200 or not-ok reply, is thrown to the caller as an IllegalStateException.
 * Only after both posts succeed does ui.post store the root id, clear the claim session fields and
 * show the result screen.
 */
package holdings.metanet.jinbrowser

import android.util.Base64
import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import org.json.JSONArray
import org.json.JSONObject

internal class ProveItsMeClaim(private val challengeB64: String, private val claimId: String, private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() { with(activity) {
            try {
                // Regenerate the key so it attests under the given challenge.
                DeviceKey.regenerateAttested(challengeB64)
            } catch (e: Exception) {
                // Restore a usable device key before failing.
                try { DeviceKey.ensure() } catch (e2: Exception) { }
                // Any failure inside ensure() is swallowed, so the caller always gets this
                // attestation message.
                throw IllegalStateException("this phone can't make a hardware-attested key")
            }

            val chain = DeviceKey.attestationChainDer()
            if (chain.isEmpty()) throw IllegalStateException("no attestation chain from this phone")

            // Proof of possession: the just-attested key signs the
            // attest payload for this claim and challenge.
            val signatureB64 = DeviceKey.sign(
                DeviceSignin.attestV2Text(claimId, challengeB64))

            // The chain is sent as a JSON array with one Base64 string per DER certificate,
            // encoded without line breaks.
            val attest = JSONObject()
                .put("claimId", claimId)
                .put("chain", JSONArray(chain.map { Base64.encodeToString(it, Base64.NO_WRAP) }))
                .put("signatureB64", signatureB64)
            val (ca, ra) = DeviceSignin.postTo(
                "https://claims.example/v1/court/owner/claim/v2/attest", attest)
            if (ca != 200 || !ra.optBoolean("ok")) throw IllegalStateException(ClaimError.message(ca, ra))

            // Finalize the claim and get the claim result back.
            val fin = JSONObject().put("claimId", claimId)
            val (cf, rf) = DeviceSignin.postTo(
                "https://claims.example/v1/court/owner/claim/v2/finalize", fin)
            if (cf != 200 || !rf.optBoolean("ok")) throw IllegalStateException(ClaimError.message(cf, rf))

            val rootId = rf.optString("rootId")
            ui.post {
                // A missing or empty rootId leaves the stored root unchanged, but the session,
                // challenge and error fields are still cleared.
                if (rootId.isNotEmpty()) {
                    claimRootId = rootId
                    claimStore().edit().putString("rootId", rootId).apply()
                }
                claimSessionId = null; claimChallengeB64 = null; claimError = null
                snack("Done. The claim is recorded and it's you.")
                claimResultScreen(rf)
            }
        }
    }
}
