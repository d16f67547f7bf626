package holdings.metanet.jinbrowser

import holdings.metanet.jincore.Api

internal object ThreadScreenTitleMapper : (String) -> CharSequence {
    /**
     * Turns the string into its display title through Api.seatName.
     */
    override fun invoke(it: String): CharSequence = Api.seatName(it)
}
