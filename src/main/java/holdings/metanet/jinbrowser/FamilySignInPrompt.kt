package holdings.metanet.jinbrowser

import android.widget.LinearLayout

// Asks to sign in before learners can be added.
class FamilySignInPrompt(
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("Sign in first so learners are added under your identity.", 15f, activity.cream))
        // A tap only opens sign-in; no learner is added from this prompt.
        activity.buttons(c, activity.button("Sign in") { SignInAction(activity)() })
    }
}
