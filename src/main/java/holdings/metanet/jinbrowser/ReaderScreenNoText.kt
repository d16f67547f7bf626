/*
 * Adds a single warning-coloured line to the column, telling the reader the link had no article
 * text.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** Nothing readable on that page. */
internal class ReaderScreenNoText(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        activity.text(
            "That link had no article text to show. Try another link.",
            14f, activity.warn,
        ).let { c.addView(it) }
    }
}
