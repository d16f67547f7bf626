/*
 * Renders up to eight known entries as one comma-separated line. With ten entries, two are dropped
 * and " …" is appended.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** Shows known entries. */
internal class KnownList(private val activity: MainActivity, private val known: List<String>) :
    (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text(known.take(8).joinToString(", ")
            + (if (known.size > 8) " …" else ""), 13f, activity.cream)) // first eight, ellipsis if more
    }
}
