/*
 * Fills a lookup card for a failed check with a heading, the outcome's reason and a Try again
 * button that rerenders the screen.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class LookupCardError(private val activity: MainActivity, private val o: NameLookup.Outcome) : Function1<LinearLayout, Unit> { override fun invoke(c: LinearLayout) { kotlin.run {
            c.addView(activity.text("Couldn't check this name", 18f, activity.TEAL, true))
            c.addView(activity.text((o as NameLookup.Outcome.Error).why, 14f, activity.cream))
            activity.addTeal(c, activity.tealButton("Try again", false, LookupCardTryAgain(activity)))
        } }
}
