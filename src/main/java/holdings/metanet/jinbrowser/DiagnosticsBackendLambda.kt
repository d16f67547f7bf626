/*
 * Adds a bold heading and then one line saying which backend is in use: the local one with its
 * port, or the court box.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import holdings.metanet.jincore.LocalBackend

/** Diagnostics: which backend is in use, on-device or the court box. */
class DiagnosticsBackendLambda(
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("Backend", 14f, activity.cream, true))
        // probeLocal returns a port or null; null selects the court box message.
        val local = LocalBackend.probeLocal()
        c.addView(activity.text(
            if (local != null) "On-device (Jin Code, port $local). The box is backup."
            else "Court box. Install Jin Code to run the backend on this phone.",
            14f, activity.cream))
    }
}
