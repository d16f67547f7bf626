package holdings.metanet.jinbrowser

import holdings.metanet.jincore.AppLinks
import holdings.metanet.jincore.JinApp

/**
 * The result from AppLinks passes through unchanged, -1 (not installed) included.
 */
internal class InstalledVersion(private val activity: MainActivity) : (JinApp) -> Int {
    override fun invoke(a: JinApp): Int = AppLinks.installedVersion(activity, a)
}
