package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Begins the device-bound claim: POST the anchor assertion plus this device's
 * id and public key to the claim start route. Success parks the new session's
 * id and fingerprint challenge and forgets any prior session's linked
 * providers; any other answer, or no answer at all, ends in [MainActivity.claimFail].
 */
class BeginDeviceClaimTask(
    private val agentId: String,
    private val statement: String,
    private val host: MainActivity,
) : () -> Unit {
    override fun invoke() {
        try {
            // The anchor assertion carries empty paymail and company lists.
            val assertion = JSONObject()
                .put("anchorAgentId", agentId)
                .put("statement", statement)
                .put("paymails", JSONArray())
                .put("companies", JSONArray())
            val body = JSONObject()
                .put("assertion", assertion)
                .put("device", JSONObject()
                    .put("deviceId", try { DeviceSignin.fingerprint(DeviceKey.publicKeyB64()) } catch (_: Exception) { "pending" })
                    .put("devicePub", try { DeviceKey.publicKeyB64() } catch (_: Exception) { "" })
                    .put("platform", "android"))
            val (code, json) = DeviceSignin.postTo("https://api.example/v1/court/owner/claim/v2/start", body)
            host.ui.post { when {
                // Needs both HTTP 200 and ok:true; anything else goes to ClaimError.message.
                code == 200 && json.optBoolean("ok") -> {
                    val id = json.optString("claimId"); val ch = json.optString("attestationChallenge")
                    // A 200 missing either value still fails, since the next step needs both.
                    if (id.isEmpty() || ch.isEmpty())
                        host.claimFail("The court didn't send back the fingerprint step. Tap Start my claim again.")
                    else { host.claimError = null; host.claimSessionId = id; host.claimChallengeB64 = ch; host.claimLinkedProviders.clear(); host.rerender() }
                }
                else -> host.claimFail(ClaimError.message(code, json))
            } }
        } catch (_: Exception) { host.ui.post { host.claimFail("The court didn't answer. Try again.") } }
    }
}
