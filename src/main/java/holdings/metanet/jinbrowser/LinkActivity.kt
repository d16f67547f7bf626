/*
 * Approves a device-link request only after three checks: the caller passes the signer check, the
 * request has a key, a signature and a fresh timestamp, and the phone has a secure lock. Key
 * setup, signing and the network post run on a worker thread. If the device key needs recent user
 * authentication, the screen-lock prompt is shown and approval resumes through the pending
 * continuation. Every path ends in finishWith, which returns "linked" and "note" extras to the
 * caller.
 */
package holdings.metanet.jinbrowser

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.security.keystore.UserNotAuthenticatedException
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import holdings.metanet.jincore.CrashLog
import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceLink
import holdings.metanet.jincore.DeviceSignin
import kotlin.concurrent.thread

/** Approves linking a new device to the Jin account signed in on this one. The request must come
 *  from an app signed with the same key; if the device key needs fresh user authentication, the
 *  screen lock is confirmed first. */
class LinkActivity : ComponentActivity() {

    /**
     * Worker threads post UI work and finishing here, on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Holds the approval retry while the credential prompt is open. The callback clears it before
     * running it, so it runs at most once.
     */
    private var pending: (() -> Unit)? = null
    private val confirm = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val cont = pending; pending = null
        if (r.resultCode == Activity.RESULT_OK && cont != null) cont()
        else finishWith(false, "Not confirmed.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // callingPackage is null unless this screen was started for a result.
        val caller = callingPackage
        val name = DeviceLink.callerName(caller)
        val linkPub = intent.getStringExtra("linkPub")
        val linkTs = intent.getLongExtra("linkTs", 0L)
        val linkSig = intent.getStringExtra("linkSig")

        if (caller == null || name == null || !DeviceLink.sameSigner(this, caller)) {
            return finishWith(false, "Not allowed.")
        }
        if (linkPub.isNullOrEmpty() || linkSig.isNullOrEmpty() || !DeviceLink.isFresh(linkTs)) {
            return finishWith(false, "That link request expired. Try again.")
        }

        val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (!km.isDeviceSecure) return finishWith(false, "Set a screen lock first.")

        thread {
            try { DeviceKey.ensure(); approve(linkPub, linkTs, linkSig, DeviceLink.appId(caller)) }
            catch (_: UserNotAuthenticatedException) {
                ui.post {
                    val auth = km.createConfirmDeviceCredentialIntent(
                        "Link $name to your Jin account", "Confirm it's you")
                    // createConfirmDeviceCredentialIntent returns null when no secure lock can be
                    // confirmed.
                    if (auth == null) finishWith(false, "This phone can't confirm a screen lock.")
                    else { pending = { thread { try { approve(linkPub, linkTs, linkSig, DeviceLink.appId(caller)) }
                                                catch (e: Throwable) { fail(e) } } }
                           // pending is set before launch so the result callback can find it. The
                           // retry calls approve again without ensure.
                           confirm.launch(auth) }
                }
            } catch (e: Throwable) { fail(e) }
        }
    }

    private fun fail(e: Throwable) { CrashLog.record("link", e); finishWith(false, "Could not link.") }

    /**
     * Signs approval text that binds both key fingerprints, the current time and, when known, the
     * caller's app id. It then posts that with the requester's own key, timestamp and signature.
     */
    private fun approve(linkPub: String, linkTs: Long, linkSig: String, appId: String?) {
        val approverPub = DeviceKey.publicKeyB64()
        val approverFp = DeviceSignin.fingerprint(approverPub)
        val requestingFp = DeviceSignin.fingerprint(linkPub)
        val ts = System.currentTimeMillis()
        val sig = DeviceKey.sign(
            if (appId != null) DeviceLink.approveText(approverFp, requestingFp, ts, appId)
            else DeviceLink.approveText(approverFp, requestingFp, ts))
        val outcome = DeviceLink.outcome(DeviceSignin.postSigned("link",
            DeviceLink.body(approverPub, ts, sig, linkPub, linkTs, linkSig, appId)))
        finishWith(outcome == DeviceLink.Outcome.LINKED, DeviceLink.spoken(outcome))
    }

    /**
     * Posted to the main thread so worker threads can call it, and the result is set before
     * finish.
     */
    private fun finishWith(ok: Boolean, note: String) {
        ui.post { setResult(if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            Intent().putExtra("linked", ok).putExtra("note", note)); finish() }
    }
}
