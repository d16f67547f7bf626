package holdings.metanet.jinbrowser

import android.app.KeyguardManager
import android.content.Intent
import android.os.Handler
import android.security.keystore.UserNotAuthenticatedException
import androidx.activity.result.ActivityResultLauncher

/** Run an operation that uses the device key, and if the key is locked
 *  (screen not yet unlocked) ask for the screen lock, then run it again.
 *  Does prompt handling on the UI thread; on failure it reports the
 *  message through `claimFail`. Hooks into the shared confirm-the-lock
 *  flow rather than owning its own. */
internal class ClaimKeyWork(
    private val ui: Handler,
    private val km: KeyguardManager,
    private val confirmKey: ActivityResultLauncher<Intent>,
    private val setAuth: (() -> Unit) -> Unit,
    private val work: () -> Unit,
    private val snack: (String) -> Unit,
    private val claimFail: (String) -> Unit,
) {
    fun run() {
        // The first attempt runs on the caller's thread. Only the prompt below is moved to the UI
        // thread.
        try { work() }
        catch (_: UserNotAuthenticatedException) {
            ui.post {
                val intent = km.createConfirmDeviceCredentialIntent(
                    "Prove it's you", "Confirm it's you to sign the claim")
                // The platform returns no intent when no secure screen lock is set. Then nothing
                // is retried and claimFail is not called.
                if (intent == null) {
                    snack("This phone can't confirm a screen lock")
                } else {
                    // Register the retry before launching so it is in place when the result
                    // arrives. The retry runs once, and any failure, even another lock error, goes
                    // to claimFail without a second prompt.
                    setAuth {
                        try { work() }
                        catch (e: Throwable) { claimFail("Claim failed: ${e.message ?: "try again"}") }
                    }
                    confirmKey.launch(intent)
                }
            }
        } catch (e: Throwable) {
            ui.post { claimFail("Claim failed: ${e.message ?: "try again"}") }
        }
    }
}
