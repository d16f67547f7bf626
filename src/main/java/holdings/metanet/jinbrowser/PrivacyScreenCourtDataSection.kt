/*
 * Adds the saved court data block to the privacy screen container: a heading, an explanation, the
 * current size of cacheDir/api and a button whose action starts the clearing worker on its own
 * thread.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import java.io.File

internal class PrivacyScreenCourtDataSection(private val activity: MainActivity) : Function1<LinearLayout, Unit> {
    override fun invoke(c: LinearLayout) { with(activity) {
        c.addView(
            activity.text(
                "Saved court data",
                16f,
                cream,
                bold = true,
            ),
        )

        c.addView(
            activity.text(
                "Screens keep a copy of court data on this phone so they open offline.",
                13f,
                muted,
            ),
        )

        // The size is measured once per render, so the shown figure only changes on a rerender,
        // such as the one the clear worker posts.
        c.addView(
            activity.text(
                "${fmtBytes(dirSize(File(cacheDir, "api")))} stored",
                13f,
                gold,
            ),
        )

        activity.buttons(
            c,
            activity.button(
                    "Clear saved court data",
                    false,
                    PrivacyScreenClearCourtDataAction(activity),
                    ),
        )
    }}
}
