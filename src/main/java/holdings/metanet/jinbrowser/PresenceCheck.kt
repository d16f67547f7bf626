package holdings.metanet.jinbrowser

import holdings.metanet.jincore.AppLinks
import holdings.metanet.jincore.JinApp

/**
 * Binds activity so AppLinks.isPresent fits a (JinApp) -> Boolean callback.
 */
internal class PresenceCheck(private val activity: MainActivity) : (JinApp) -> Boolean {
    override fun invoke(a: JinApp): Boolean = AppLinks.isPresent(activity, a)
}
