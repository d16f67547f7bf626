/*
 * Adds a single cream text line to a layout, saying that nothing signed is ready yet.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

class DownloadsEmptyNote(
    private val activity: MainActivity,
) : Function1<LinearLayout, Unit> {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("Nothing is signed and ready yet.", 15f, activity.cream))
    }
}
