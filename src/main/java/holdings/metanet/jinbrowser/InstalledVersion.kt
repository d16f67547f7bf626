package holdings.metanet.jinbrowser

import holdings.metanet.jincore.AppLinks
import holdings.metanet.jincore.JinApp

/**
 * The Int? result from AppLinks passes through unchanged, null included.
 */
internal class InstalledVersion(private val x: MainActivity) : (JinApp) -> Int? {
    override fun invoke(a: JinApp): Int? = AppLinks.installedVersion(x, a)
}
