package holdings.metanet.jinbrowser

import android.widget.EditText
import android.widget.LinearLayout

/** Action of the "Look up" button in [NamesPanel]. */
internal class LookupButtonAction(
    private val activity: MainActivity,
    private val text: EditText,
    private val out: LinearLayout,
) : () -> Unit {
    override fun invoke() {
        // Hides the keyboard first, as the Look up button in NamesPanel does.
        activity.hideKeyboard(); activity.nameLookup(text.text.toString(), out)
    }
}
