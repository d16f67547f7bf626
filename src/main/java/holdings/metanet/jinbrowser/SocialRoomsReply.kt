package holdings.metanet.jinbrowser

import holdings.metanet.jincore.Api

class SocialRoomsReply(private val owner: MainActivity) : (List<Api.Reply>) -> Unit {
    /**
     * Expects at least one reply; only the first is read, and list[0] throws on empty.
     */
    override fun invoke(list: List<Api.Reply>) {
        val r = list[0]
                val rooms = owner.objs(r.json?.optJSONArray("rooms"))
                owner.note("${rooms.size} course rooms. Members are the people certified in the course.")
                owner.card { rs -> SocialRoomsRows(rooms, owner)(rs) }
            }
    }
