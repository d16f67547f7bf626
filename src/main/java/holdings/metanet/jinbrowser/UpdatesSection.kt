package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class UpdatesSection(private val mainActivity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(mainActivity.text(mainActivity.aboutUpdates(), 14f, mainActivity.cream))
        // Runs the same check as UpdatesCheckAction, with checkUpdate given true.
        mainActivity.buttons(c, mainActivity.button("Check now") { UpdatesCheckAction(mainActivity)() })
    }
}
