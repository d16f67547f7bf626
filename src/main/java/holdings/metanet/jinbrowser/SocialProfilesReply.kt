package holdings.metanet.jinbrowser

import holdings.metanet.jincore.Api

class SocialProfilesReply(private val owner: MainActivity) : (List<Api.Reply>) -> Unit {
    override fun invoke(list: List<Api.Reply>) {
        // Needs a non-empty list; only the first reply is rendered.
        val r = list[0]
                owner.card { rs -> SocialProfilesRows(owner, r)(rs) }
            }
    }
