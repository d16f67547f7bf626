package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** Signed in: show who you are and what you can do, now. */
internal class SigninSignedIn(private val activity: MainActivity, private val me: String) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.pill("✓ SIGNED IN", activity.green))
        val paymail = activity.text(me, 20f, activity.gold, true)
        paymail.setPadding(0, activity.dp(8), 0, 0)
        c.addView(paymail)
        // Null means no agent yet, and the line then reads "none yet".
        val agent = activity.signedAgent()
        c.addView(activity.text("Agent: ${agent ?: "none yet"}", 14f, activity.cream))
        c.addView(
            activity.text(
                "This phone's screen-lock key is bound to your paymail by the court. " +
                    "Your identity key never touched this app.",
                13f,
                activity.muted,
            ).apply { setPadding(0, activity.dp(8), 0, 0) },
        )
        // Both actions share one button row.
        activity.buttons(
            c,
            activity.button("My accounts", onClick = SigninSignedInAccounts(activity)),
            activity.button("Sign out this phone", false, SigninSignedInSignOut(activity)),
        )
    }
}
