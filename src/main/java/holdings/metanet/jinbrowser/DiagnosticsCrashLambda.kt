/*
 * Adds a bold heading, then the crash text given at construction, smaller and muted, with the
 * monospace typeface set on that view.
 */
package holdings.metanet.jinbrowser

import android.graphics.Typeface
import android.widget.LinearLayout

/** Diagnostics: the last crash record, in monospace. */
class DiagnosticsCrashLambda(
    private val activity: MainActivity,
    private val text: String,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("Last crash record", 14f, activity.cream, true))
        c.addView(activity.text(text, 11f, activity.muted).apply { typeface = Typeface.MONOSPACE })
    }
}
