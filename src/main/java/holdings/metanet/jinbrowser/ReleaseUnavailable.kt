/*
 * Fills a layout with three lines for a release that is not yet available: its name as a title, a
 * fixed notice, and the note from HomeReleases.unavailableNote.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

class ReleaseUnavailable(
    private val activity: MainActivity,
    private val release: HomeReleases.Release,
) : Function1<LinearLayout, Unit> {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text(release.name, 18f, activity.cream, true, true))
        c.addView(activity.text("Not yet available", 13f, activity.muted))
        c.addView(activity.text(HomeReleases.unavailableNote(release), 13f, activity.muted))
    }
}
