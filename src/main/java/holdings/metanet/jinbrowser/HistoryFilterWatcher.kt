package holdings.metanet.jinbrowser

import android.text.Editable
import android.text.TextWatcher

/** History find box: filters as you type and repaints only the list,
 *  not the whole screen. */
class HistoryFilterWatcher(
  private val activity: MainActivity,
) : TextWatcher {
    /**
     * Required by TextWatcher; only afterTextChanged does work.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        return
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        return
    }

    override fun afterTextChanged(s: Editable?) {
        // A null Editable counts as an empty filter.
        activity.historyFilter = s?.toString().orEmpty()
        activity.paintHistoryList()
        return
    }
}
