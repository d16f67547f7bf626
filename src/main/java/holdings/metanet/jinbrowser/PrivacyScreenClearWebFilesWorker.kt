/*
 * Hands filesDir/offline to clearDir, then through ui.post shows a snackbar and redraws the
 * privacy screen if that screen is still the current route.
 */
package holdings.metanet.jinbrowser

import java.io.File

internal class PrivacyScreenClearWebFilesWorker(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() { with(activity) {
            clearDir(File(filesDir, "offline"))

        activity.ui.post {
            activity.snack("Cached web files cleared")
            if (activity.route == "privacy") {
                activity.rerender()
            }
        }
    }}
}
