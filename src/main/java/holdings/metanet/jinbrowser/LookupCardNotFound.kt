/*
 * Fills a lookup card for a name the host has no record of, with a heading and a spelling hint.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class LookupCardNotFound(private val activity: MainActivity) : Function1<LinearLayout, Unit> { override fun invoke(c: LinearLayout) { kotlin.run {
            c.addView(activity.text("Not found", 18f, activity.TEAL, true))
            c.addView(activity.text("The host has no one by that name. Check the spelling.", 14f, activity.cream))
        } }
}
