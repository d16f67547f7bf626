package holdings.metanet.jinbrowser

import holdings.metanet.jincore.AppLinks
import holdings.metanet.jincore.JinApp

class InstalledVersionLookup(
    private val activity: MainActivity,
) : Function1<JinApp, Int> {
    /**
     * AppLinks' -1 (not installed) is passed straight through to HomeReleases.action.
     */
    override fun invoke(a: JinApp) = AppLinks.installedVersion(activity, a)
}
