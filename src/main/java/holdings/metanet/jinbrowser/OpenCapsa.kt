/*
 * Tries to open the Capsa app through AppLinks, and falls back to activity.open with "capsa" when
 * that returns false.
 */
package holdings.metanet.jinbrowser

import holdings.metanet.jincore.AppLinks
import holdings.metanet.jincore.JinApp

internal class OpenCapsa(
  private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        if (!AppLinks.open(activity, JinApp.CAPSA)) activity.open("capsa")
    }
}
