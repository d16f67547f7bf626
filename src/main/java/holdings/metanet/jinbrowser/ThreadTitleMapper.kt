package holdings.metanet.jinbrowser

import holdings.metanet.jincore.Api

internal object ThreadTitleMapper : (String) -> CharSequence {
    /**
     * Turns the string into its display title through Api.seatName.
     */
    override fun invoke(s: String): CharSequence = Api.seatName(s)
}
