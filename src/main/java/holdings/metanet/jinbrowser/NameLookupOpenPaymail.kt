package holdings.metanet.jinbrowser

import holdings.metanet.jincore.JinResolver

/** Opens the paymail page for the handle a name resolved to. */
internal class NameLookupOpenPaymail(private val activity: MainActivity, private val r: JinResolver.Result) : () -> Unit { override fun invoke() { activity.open("paymail/" + (r as JinResolver.Result.Paymail).handle) } }
