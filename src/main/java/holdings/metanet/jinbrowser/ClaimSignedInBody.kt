/*
 * Card body for a phone that is already signed in: it explains why the dossier can't be reopened
 * here and offers buttons to the accounts and home screens.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class ClaimSignedInBody(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(
            activity.text(
                "This phone is signed in, so the court already knows you. Your first-meeting dossier can't be reopened on this phone yet: the court has no call that hands this phone its identity-root id back. Nothing is lost on the court.",
                14f, activity.muted,
            ),
        )
        // Home passes secondary = false explicitly, while My accounts keeps the button's default.
        activity.buttons(
            c,
            activity.button("My accounts", click = ClaimSignedInAccountsAction(activity)),
            activity.button("Home", secondary = false, click = ClaimSignedInHomeAction(activity)),
        )
    }
}
