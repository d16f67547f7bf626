package holdings.metanet.jinbrowser

import android.content.Intent
import holdings.metanet.jincore.AppLinks
import holdings.metanet.jincore.JinApp
import holdings.metanet.jincore.ThemeChooserActivity

/** Opens the design app. Falls back to the local theme chooser if it can't be opened. */
internal class ThemesOpenAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The local chooser is started only when AppLinks.open returns false.
        if (!AppLinks.open(activity, JinApp.DESIGN)) activity.startActivity(Intent(activity, ThemeChooserActivity::class.java))
    }
}
