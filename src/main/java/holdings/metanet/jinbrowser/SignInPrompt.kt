/*
 * Gates the accounts route with a heading and one button whose SignInAction opens the signin
 * route.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** Accounts route requires sign-in. */
internal class SignInPrompt(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("Sign in first", 17f, activity.gold, true))
        activity.buttons(c, activity.button("Sign in", action = SignInAction(activity)))
    }
}
