/*
 * Callable that asks the system KeyguardManager and returns false whenever no secure lock is set
 * or the device is currently locked.
 */
package holdings.metanet.jinbrowser

import android.app.KeyguardManager
import android.content.Context

internal class KeyguardCheck(private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean {
        val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Unlocked, and a secure lock exists.
        return km.isDeviceSecure && !km.isDeviceLocked
    }
}
