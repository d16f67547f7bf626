package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import holdings.metanet.jincore.AppLinks
import holdings.metanet.jincore.JinApp

/**
 * Valid only for a Found outcome; any other outcome fails the cast. The note about Capsa goes into
 * card c.
 */
internal class LookupCardOpenInCapsa(private val activity: MainActivity, private val o: NameLookup.Outcome, private val c: LinearLayout) : () -> Unit { override fun invoke() {
                // Copy the paymail first so it is at hand once Capsa is open.
                activity.copy("Paymail", (o as NameLookup.Outcome.Found).handle)
                // When Capsa can't be opened, say so in the card instead.
                if (!AppLinks.open(activity, JinApp.CAPSA)) activity.capsaMissingNote(c)
            } }
