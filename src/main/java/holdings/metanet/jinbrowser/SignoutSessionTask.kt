package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceSignin
import holdings.metanet.jincore.SessionKey
import org.json.JSONObject

// Best-effort revoke of the session key; the local key is deleted whatever the outcome.
object SignoutSessionTask : () -> Unit {
        override fun invoke() {
            try {
                // Each null result skips the revoke; the finally block still deletes the key.
                val pub = SessionKey.publicKeyB64() ?: return
                val fp = DeviceSignin.sessionKeyHex(pub) ?: return
                // The same ts is signed in the revoke text and sent, so the two match.
                val ts = System.currentTimeMillis()
                val sig = SessionKey.sign(DeviceSignin.sessionRevokeText(fp, ts)) ?: return
                DeviceSignin.postSigned("session/revoke",
                    JSONObject().put("sessionPub", pub).put("ts", ts).put("sig", sig))
            } catch (e: Exception) { // ignored: the revoke is best-effort
            } finally {
                SessionKey.delete() // always delete the local session key
            }
        }
    }
