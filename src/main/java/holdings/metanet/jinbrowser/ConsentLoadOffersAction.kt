/*
 * Click handler that asks the activity to load the consent offers.
 */
package holdings.metanet.jinbrowser

    internal class ConsentLoadOffersAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.loadConsentOffers()
        }
    }
