package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** Diagnostics: there is no crash record to show. */
class DiagnosticsEmptyLambda(
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    /**
     * Shown instead of the crash record when there is none.
     */
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("No crash records.", 14f, activity.cream))
    }
}
