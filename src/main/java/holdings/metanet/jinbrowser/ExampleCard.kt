/*
 * Fills a card with a highlighted surface, a small bold gold "Example" heading, and the example
 * text in cream below it.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class ExampleCard(private val activity: MainActivity, private val ex: String) :
    (LinearLayout) -> Unit {
    override fun invoke(k: LinearLayout) {
        k.setBackgroundColor(activity.surfaceHi)
        k.addView(activity.text("Example", 13f, activity.gold, true))
        k.addView(activity.text(ex, 15f, activity.cream))
    }
}
