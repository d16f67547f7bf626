package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** Accounts route requires sign-in. */
internal class SignInPrompt(private val x: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(x.text("Sign in first", 17f, x.gold, true))
        // Offers a single button that opens the signin route.
        x.buttons(c, x.button("Sign in", action = SignInAction(x)))
    }
}
