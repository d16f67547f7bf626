/*
 * Fills a card with a single line saying the lesson couldn't open, with no retry control.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

class LearnGetFailedLambda(
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("This lesson couldn't open.", 15f, activity.cream))
    }
}
