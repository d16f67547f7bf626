package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** Account map header with Show-my-accounts gate. */
internal class AccountHeader(private val x: MainActivity, private val me: String) :
    (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(x.text(me, 18f, x.gold, true))
        c.addView(x.text("Unlock to show every paymail and seat bound to your identity.", 14f, x.cream))
        // Nothing loads until this button is tapped; the header shows just the identity and a
        // prompt.
        x.buttons(c,
            x.button("Show my accounts", action = ShowAccounts(x)))
    }
}
