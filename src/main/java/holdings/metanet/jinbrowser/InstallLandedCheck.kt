package holdings.metanet.jinbrowser

import holdings.metanet.jincore.AppLinks
import holdings.metanet.jincore.JinApp

/** Whether the app is installed on this device at the release's version or newer. */
internal class InstallLandedCheck(
    private val activity: MainActivity,
    private val app: JinApp,
    private val release: HomeReleases.Release,
) : () -> Boolean {
    /**
     * A newer installed version also counts, so a later install still ends the wait.
     */
    override fun invoke(): Boolean =
        AppLinks.installedVersion(activity, app) >= release.versionCode
}
