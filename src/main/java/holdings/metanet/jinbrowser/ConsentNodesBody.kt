/*
 * Card body that prompts the user to unlock, with a button that starts loading the consent offers
 * for the nodes they own.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class ConsentNodesBody(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("Unlock to see the nodes you own and what they're asking for.", 14f, activity.cream))
        activity.buttons(c, activity.button("Show my nodes", click = ConsentLoadOffersAction(activity)))
    }
}
