package holdings.metanet.jinbrowser

import android.text.Editable
import android.text.TextWatcher

/** Keeps the square's draft in step with the composer's text. */
class SquareDraftWatcher(private val activity: MainActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(e: Editable?) {
        // A null Editable stores an empty draft. The composer reseeds its input from this draft on
        // every rerender.
        activity.draft = e?.toString() ?: ""
    }
}
