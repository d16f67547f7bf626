package holdings.metanet.jinbrowser

import holdings.metanet.jincore.Api

class SocialThreadsReply(private val owner: MainActivity) : (List<Api.Reply>) -> Unit {
    override fun invoke(list: List<Api.Reply>) {
        val r = list[0]
                val threads = owner.objs(r.json?.optJSONArray("threads"))
                // The card is still added when the list is empty, just with no rows.
                if (threads.isEmpty()) owner.note("No conversations yet.")
                owner.card { c -> SocialThreadsRows(threads, owner)(c) }
            }
    }
