/*
 * Adapts AppLinks.isPresent into a one-argument function of JinApp, bound to the given activity.
 */
package holdings.metanet.jinbrowser

import holdings.metanet.jincore.AppLinks
import holdings.metanet.jincore.JinApp

class IsPresentCheck(
    private val activity: MainActivity,
) : Function1<JinApp, Boolean> {
    override fun invoke(a: JinApp) = AppLinks.isPresent(activity, a)
}
