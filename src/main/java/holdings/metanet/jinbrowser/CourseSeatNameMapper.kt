/*
 * Maps a prerequisite id to its display name through Api.seatName.
 */
package holdings.metanet.jinbrowser

import holdings.metanet.jincore.Api

    internal object CourseSeatNameMapper : (String) -> CharSequence {
        override fun invoke(id: String): CharSequence = Api.seatName(id)
    }
