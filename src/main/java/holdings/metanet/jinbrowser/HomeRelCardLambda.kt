/*
 * Fills a card with one fixed, bold release title in the cream color.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

class HomeRelCardLambda(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("Jin Browser 5.0.9", 16f, activity.cream, true))
    }
}
