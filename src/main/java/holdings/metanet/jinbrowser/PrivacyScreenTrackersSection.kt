/*
 * Adds the tracker blocking block to the privacy screen container: a heading, an explanation and
 * one button wired to PrivacyToggle.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class PrivacyScreenTrackersSection(private val activity: MainActivity) : Function1<LinearLayout, Unit> {
    override fun invoke(c: LinearLayout) { with(activity) {
        c.addView(
            activity.text(
                "Tracker blocking",
                16f,
                cream,
                bold = true,
            ),
        )

        c.addView(
            activity.text(
                "Tracker parameters (utm_*, fbclid, gclid and friends) are stripped from links before they open. Court links are never touched.",
                13f,
                muted,
            ),
        )

        // The label and the second argument both come from trackerBlocked() and are opposites:
        // with blocking on, the button reads Turn off and gets false; with blocking off, it reads
        // Turn on and gets true.
        activity.buttons(
            c,
            activity.button(
                    if (activity.trackerBlocked()) "Turn off" else "Turn on",
                    !activity.trackerBlocked(),
                    PrivacyToggle(activity),
                    ),
        )
    }}
}
