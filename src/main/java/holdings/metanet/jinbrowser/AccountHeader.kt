/*
 * Fills the account-map container with the identity, a hint and a Show my accounts button. The
 * accounts load only when that button runs ShowAccounts.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** Account map header with Show-my-accounts gate. */
internal class AccountHeader(private val activity: MainActivity, private val me: String) :
    (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text(me, 18f, activity.gold, true))
        c.addView(activity.text("Unlock to show every paymail and seat bound to your identity.", 14f, activity.cream))
        activity.buttons(c,
            activity.button("Show my accounts", action = ShowAccounts(activity)))
    }
}
