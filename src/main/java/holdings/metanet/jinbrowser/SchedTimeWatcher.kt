package holdings.metanet.jinbrowser

import android.text.Editable
import android.text.TextWatcher

/** The text watcher behind the scheduler's time field. */
class SchedTimeWatcher(private val onTime: (Int) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(e: Editable?) {
        // Accepts only H:MM or HH:MM after trimming, so partial input never fires the callback.
        val m = Regex("^(\\d{1,2}):(\\d{2})$").find(e?.toString()?.trim().orEmpty()) ?: return
        val h = m.groupValues[1].toIntOrNull() ?: return
        val mi = m.groupValues[2].toIntOrNull() ?: return
        if (h < 0 || h >= 24 || mi < 0 || mi >= 60) return
        // Minutes since midnight, e.g. "7:05" gives 7*60+5 = 425.
        onTime(h * 60 + mi)
    }
}
