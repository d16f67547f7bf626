package holdings.metanet.jinbrowser

import holdings.metanet.jincore.Api

internal class ThreadScreenRepliesHandler(private val mainActivity: MainActivity, private val threadId: String) : (List<Api.Reply>) -> Unit {
    override fun invoke(rs: List<Api.Reply>) {
        // Only the first reply is read, so rs must not be empty.
        val messages = mainActivity.objs(rs[0].json?.optJSONArray("messages")).filter { m ->
            // A "room:" id also matches by room, e.g. "room:lobby" matches messages whose room is
            // "lobby".
            m.optString("threadId") == threadId ||
                    (threadId.startsWith("room:") && m.optString("room") == threadId.removePrefix("room:"))
        }
        if (messages.isEmpty()) mainActivity.note("No messages in this thread are public yet.")
        messages.forEach { o -> mainActivity.card { ThreadMessageBuilder(mainActivity, o)(it) } }
        // Shown every time, including when no messages matched.
        mainActivity.note("Reading is public. Posting is for certified members and happens through their agents.")
    }
}
