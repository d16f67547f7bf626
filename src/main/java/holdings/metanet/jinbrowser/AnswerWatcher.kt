package holdings.metanet.jinbrowser

import android.text.Editable
import android.text.TextWatcher
import org.json.JSONObject

/** `TextWatcher` that, after each text change, stashes the string into
 *  [MainActivity.examAnswers] under the item's `id`. onTextChanged/beforeTextChanged
 *  are no-ops. */
internal class AnswerWatcher(
    private val activity: MainActivity,
    private val item: JSONObject,
) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(e: Editable?) {
        // Text answers are stored as Strings under the question id. A null Editable is stored as
        // "", so the key stays present.
        activity.examAnswers[item.optString("id")] = e?.toString() ?: ""
    }
}
