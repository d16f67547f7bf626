package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** Tells the user that no design packs are bundled in this build. */
internal class DesignPackNotice(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // This adds a single line of text and offers no action.
        c.addView(activity.text("Design packs aren't bundled in this build yet."))
    }
}
