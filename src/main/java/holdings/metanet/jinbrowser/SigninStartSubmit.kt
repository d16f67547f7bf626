package holdings.metanet.jinbrowser

import android.widget.EditText
import holdings.metanet.jincore.JinResolver

internal class SigninStartSubmit(private val activity: MainActivity, private val input: EditText) : () -> Unit {
    override fun invoke() {
        activity.hideKeyboard()
        // Same normalization as SigninChooserSubmit, but this calls signinStart instead of
        // attestSignin.
        activity.signinStart(JinResolver.normalizePaymail(input.text.toString()))
    }
}
