/*
 * Adds the reader title, padded 8dp below, and then the body text to the given column. The body is
 * selectable and uses 1.4× line spacing.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** A reader result: the title, then the text. */
internal class ReaderScreenArticle(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        activity.text(activity.readerTitle, 20f, activity.cream, true, true).also {
            it.setPadding(0, 0, 0, activity.dp(8))
        }.let { c.addView(it) }
        activity.text(activity.readerBody, 16f, activity.cream).apply {
            setTextIsSelectable(true)
            setLineSpacing(0f, 1.4f)
        }.let { c.addView(it) }
    }
}
