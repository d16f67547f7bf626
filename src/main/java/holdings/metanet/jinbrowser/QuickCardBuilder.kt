/*
 * Fills a card with a cream "Quick dial" heading first, so paintQuickDial's content lands beneath
 * it.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class QuickCardBuilder(
  private val activity: MainActivity,
) : Function1<LinearLayout, Unit> {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("Quick dial", 15f, activity.cream, true))
        activity.paintQuickDial(c)
        return
    }
}
