/*
 * Card body shown to a signed-out user in the consent flow: a gold heading and a button to sign
 * in.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class ConsentSignInBody(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("Sign in first", 17f, activity.gold, bold = true))
        activity.buttons(c, activity.button("Sign in", click = ConsentSignInAction(activity)))
    }
}
