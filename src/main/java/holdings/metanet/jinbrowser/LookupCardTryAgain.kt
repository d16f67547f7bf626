/*
 * Try again button action; it only asks the activity to rerender.
 */
package holdings.metanet.jinbrowser

internal class LookupCardTryAgain(private val activity: MainActivity) : () -> Unit { override fun invoke() { activity.rerender() } }
