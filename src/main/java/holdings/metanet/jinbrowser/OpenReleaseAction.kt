/*
 * Click action that asks the activity to open the release with the optional JinApp, and shows a
 * failure snack when openRelease returns false.
 */
package holdings.metanet.jinbrowser

import holdings.metanet.jincore.JinApp

class OpenReleaseAction(
    private val activity: MainActivity,
    private val rel: HomeReleases.Release,
    private val jinApp: JinApp?,
) : Function0<Unit> {
    override fun invoke() {
        if (!activity.openRelease(rel, jinApp)) {
            activity.snack("Couldn't open ${rel.name}")
        }
    }
}
