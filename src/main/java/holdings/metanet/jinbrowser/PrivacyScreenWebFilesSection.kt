/*
 * Adds the cached web files block to the privacy screen container: a heading, an explanation, the
 * current size of filesDir/offline and a button whose action starts the clearing worker on its own
 * thread.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import java.io.File

internal class PrivacyScreenWebFilesSection(private val activity: MainActivity) : Function1<LinearLayout, Unit> {
    override fun invoke(c: LinearLayout) { with(activity) {
        c.addView(
            activity.text(
                "Cached web files",
                16f,
                cream,
                bold = true,
            ),
        )

        c.addView(
            activity.text(
                "Files kept for offline pages and bundles.",
                13f,
                muted,
            ),
        )

        // The size is measured once per render, so after clearing it only updates when the
        // worker's posted rerender runs.
        c.addView(
            activity.text(
                "${fmtBytes(dirSize(File(filesDir, "offline")))} stored",
                13f,
                gold,
            ),
        )

        activity.buttons(
            c,
            activity.button(
                    "Clear cached web files",
                    false,
                    PrivacyScreenClearWebFilesAction(activity),
                    ),
        )
    }}
}
