/*
 * Fills a card with a bold notice that the school can't be reached, plus a Try again button whose
 * only action is to call activity.rerender.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

class LearnGetRetryLambda(
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("Can't reach the school right now.", 16f, activity.cream, true))
        activity.buttons(c, activity.button("Try again") { activity.rerender() })
    }
}
