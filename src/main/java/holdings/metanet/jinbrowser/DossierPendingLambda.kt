/*
 * Builds the pending card with a bold heading, a muted explanation and a Check again button.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** Shown while the dossier is not ready yet. */
class DossierPendingLambda(
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("The dig is still running.", 16f, activity.cream, true))
        c.addView(activity.text(
            "Your agent is gathering public records. This screen opens the dossier the moment it lands.",
            14f, activity.muted))
        // The tap calls activity.rerender(), the same action as DossierCheckAgainLambda.
        activity.buttons(c, activity.button("Check again") { activity.rerender() })
    }
}
