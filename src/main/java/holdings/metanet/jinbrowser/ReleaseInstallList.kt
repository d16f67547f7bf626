/*
 * Adds install-all buttons for the releases parsed from an API reply. If the layout still has no
 * children afterwards, it adds a muted line saying everything is current.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import holdings.metanet.jincore.Api

class ReleaseInstallList(
    private val activity: MainActivity,
    private val reply: Api.Reply,
) : Function1<LinearLayout, Unit> {
    override fun invoke(c: LinearLayout) {
        activity.installAllButtons(c, HomeReleases.parse(reply.json))
        if (c.childCount == 0) {
            c.addView(activity.text("Everything installable here is current.", 13f, activity.muted))
        }
    }
}
