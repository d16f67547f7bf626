package holdings.metanet.jinbrowser

import android.widget.EditText
import holdings.metanet.jincore.JinResolver

internal class SigninChooserSubmit(private val activity: MainActivity, private val input: EditText) : () -> Unit {
    override fun invoke() {
        activity.hideKeyboard()
        // The typed paymail goes through normalizePaymail before attestSignin sees it.
        activity.attestSignin(JinResolver.normalizePaymail(input.text.toString()))
    }
}
