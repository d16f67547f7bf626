package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** Adds the name [n] as a single gold line. */
internal class SigninNameLine(private val activity: MainActivity, private val n: String) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // Adds exactly one view. n is shown as given.
        c.addView(activity.text(n, 14f, activity.gold))
    }
}
