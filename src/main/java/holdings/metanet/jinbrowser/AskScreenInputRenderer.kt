package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.button.MaterialButton

/**
 * The Ask surface's question input + Ask/Clear buttons.
 * The input seeds from the draft, which follows the typing; Ask (a sent question empties the draft) hides the keyboard and fires
 * [MainActivity.ask], Clear (shown only when there is a log) drops the whole
 * ask log, saves it and rerenders.
 */
class AskScreenInputRenderer(
    private val host: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // Seeds from the saved draft.
        val input = host.input("Ask about Jin, BSV, the school, the court…", host.askDraft, lines = 2).also {
            c.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            it.doAfterTextChanged { e -> host.askDraft = e?.toString() ?: "" }
        }
        // Clear is spread in only for a non-empty log, so an empty log shows Ask alone. The
        // question is trimmed first.
        host.buttons(
            c,
            host.button("Ask") { host.hideKeyboard(); host.ask(input.text.toString().trim().also { q -> if (q.isNotEmpty()) host.askDraft = "" }) },
            *if (host.askLog.isNotEmpty())
                arrayOf(host.button("Clear", ghost = false) { host.askLog.clear(); host.saveAskLog(); host.rerender() })
            else
                emptyArray<MaterialButton>()
        )
    }
}
