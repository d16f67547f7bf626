package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class AppHealthSection(private val mainActivity: MainActivity, private val hadCrash: Boolean) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(mainActivity.text("App health", 15f, mainActivity.cream, true))
        // Both the text and its colour follow hadCrash: warn after a crash, green otherwise.
        c.addView(
            mainActivity.text(
                if (hadCrash) "The app hit a problem recently. Details stay on this phone — nothing was sent anywhere."
                else "Running smoothly. No problems recorded.",
                14f, if (hadCrash) mainActivity.warn else mainActivity.green
            )
        )
        // Only after a crash does the whole section become tappable; otherwise this code sets no
        // click listener.
        if (hadCrash) {
            c.addView(mainActivity.text("Tap for technical details", 13f, mainActivity.muted))
            c.setOnClickListener { mainActivity.open("diagnostics") }
        }
    }
}
