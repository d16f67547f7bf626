package holdings.metanet.jinbrowser

import android.widget.EditText

internal class SigninChallengeSubmit(private val activity: MainActivity, private val input: EditText) : () -> Unit {
    override fun invoke() {
        activity.hideKeyboard()
        // The keyboard is hidden first. The raw text goes through untrimmed.
        activity.signinClaim(input.text.toString())
    }
}
