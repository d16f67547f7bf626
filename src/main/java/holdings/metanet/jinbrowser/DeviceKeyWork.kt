package holdings.metanet.jinbrowser

import android.app.KeyguardManager
import android.content.Intent
import android.os.Handler
import android.security.keystore.UserNotAuthenticatedException
import androidx.activity.result.ActivityResultLauncher
import holdings.metanet.jincore.DeviceKey

/** Run work that uses the device sign-in key, and if the key is locked (the
 *  screen isn't unlocked) ask for the screen lock, then run it again. Hooks
 *  into the shared confirm-the-lock flow rather than owning its own. */
internal class DeviceKeyWork(
    private val work: () -> Unit,
    private val ui: Handler,
    private val km: KeyguardManager,
    private val confirmKey: ActivityResultLauncher<Intent>,
    private val setAuth: (() -> Unit) -> Unit,
    private val snack: (String) -> Unit,
    private val fail: (Throwable) -> Unit,
) {
    fun run() {
        try {
            // On a lock error the retry calls work alone, not ensure again.
            DeviceKey.ensure()
            work()
        } catch (_: UserNotAuthenticatedException) {
            ui.post {
                val intent = km.createConfirmDeviceCredentialIntent(
                    "Jin device sign-in", "Unlock to use this phone's sign-in key")
                if (intent == null) {
                    snack("This phone can't confirm a screen lock")
                } else {
                    // Set the retry before launch. A second failure goes to fail and does not
                    // prompt again.
                    setAuth {
                        try { work() } catch (e: Throwable) { fail(e) }
                    }
                    confirmKey.launch(intent)
                }
            }
        } catch (e: Throwable) { fail(e) }
    }
}
