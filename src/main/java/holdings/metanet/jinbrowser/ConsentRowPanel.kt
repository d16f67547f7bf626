package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** The row leading to the consent page for installing Jin Browser on one's own node. */
internal class ConsentRowPanel(
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // The "›" on the right marks the row as opening the consent page.
        activity.row(c, "Jin Browser on my node",
            "Owners allow a node they own to install the desktop app",
            action = OpenConsentAction(activity), right = "›")
    }
}
