package holdings.metanet.jinbrowser

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

/** Enables the go button while the question is unanswered and the typed answer isn't blank. */
class GoButtonWatcher(private val go: MaterialButton, private val answered: Ref.BooleanRef) : TextWatcher {
    override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
    override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
    /**
     * This is re-checked on every edit: once answered is true the button stays off, and
     * whitespace-only text counts as blank.
     */
    override fun afterTextChanged(e: Editable?) { go.isEnabled = !answered.element && e != null && !e.isBlank() }
}
