/*
 * Card builder that adds a small, muted "Next step" heading to the given layout.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class NextCardBuilder(
  private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("Next step", 12f, activity.muted, true))
    }
}
