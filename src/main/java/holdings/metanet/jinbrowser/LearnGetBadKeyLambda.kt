/*
 * Fills a card with the given bad-key text as one bold line in the warning color.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

class LearnGetBadKeyLambda(
    private val activity: MainActivity,
    private val badKey: String,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text(badKey, 15f, activity.warn, true))
    }
}
