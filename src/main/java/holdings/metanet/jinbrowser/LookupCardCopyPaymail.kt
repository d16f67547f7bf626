/*
 * Passes a found outcome's paymail handle to activity.copy, labelled "Paymail".
 */
package holdings.metanet.jinbrowser

internal class LookupCardCopyPaymail(private val activity: MainActivity, private val o: NameLookup.Outcome) : () -> Unit { override fun invoke() { activity.copy("Paymail", (o as NameLookup.Outcome.Found).handle) } }
