/*
 * Adds a single muted Reading the page… line to the reader screen container.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class ReaderScreenLoadingSection(private val activity: MainActivity) : Function1<LinearLayout, Unit> {
    override fun invoke(c: LinearLayout) { with(activity) {
        c.addView(
            activity.text(
                "Reading the page…",
                14f,
                muted,
            ),
        )
    }}
}
