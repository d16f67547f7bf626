package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The sign-in attestation probe: one signed `attest` post. `{bound:true}`
 * stores the paymail and registers a session key; an unbound answer routes to
 * the claim wizard with a note; a silent or non-200 reply only sets the note.
 * Network + signing happen here; every host mutation + rerender hops to the
 * main thread.
 */
class AttestSigninTask(
    private val host: MainActivity,
    private val knownPaymail: String,
) : () -> Unit {
    /**
     * Signing and the post run on the calling thread; every host write below goes through ui.post.
     */
    override fun invoke() {
        val devicePub = DeviceKey.publicKeyB64()
        val deviceId = DeviceSignin.fingerprint(devicePub)
        val ts = System.currentTimeMillis()
        // The signed text binds the device id to this ts, and the same ts is sent in the body.
        val sig = DeviceKey.sign(DeviceSignin.attestText(deviceId, ts))
        val body = JSONObject()
            .put("devicePub", devicePub)
            .put("ts", ts)
            .put("sig", sig)
            .put("rootId", host.claimRootId)
            .put("knownPaymails", JSONArray().put(knownPaymail))
        when (val r = DeviceSignin.postSigned("attest", body)) {
            is DeviceSignin.CourtReply.Silent ->
                host.ui.post { host.signinNote = r.note(); if (host.route == "signin") host.rerender() }
            is DeviceSignin.CourtReply.Answered -> {
                if (r.code != 200) {
                    val note = r.note()
                    host.ui.post { host.signinNote = note; if (host.route == "signin") host.rerender() }
                } else if (r.body.optBoolean("bound")) {
                    // An empty paymail in the reply falls back to the one passed in.
                    val p = r.body.optString("paymail").ifEmpty { knownPaymail }
                    host.dev().edit().putString("paymail", p).remove("signinPaymail").apply()
                    // An existing paymail is kept, not overwritten.
                    if (host.myPaymail() == null) host.setMyPaymail(p)
                    // Registration runs on its own thread and is not awaited before the snack.
                    thread { host.registerSessionKey() }
                    host.ui.post { host.signinNote = null; host.snack("✓ Signed in as $p"); host.open("accounts", true) }
                } else {
                    // A 200 without bound: the note is set before startClaim so the wizard opens
                    // with it.
                    host.ui.post {
                        host.signinNote =
                            "First time on this phone — claim your agents to sign in. It's the same act every human does."
                        host.startClaim()
                    }
                }
            }
        }
    }
}
