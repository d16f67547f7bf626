package holdings.metanet.jinbrowser

import org.json.JSONObject

/**
 * Opens social/thread/<threadId>; a missing threadId leaves the suffix empty.
 */
class SocialThreadOpen(private val owner: MainActivity, private val t: JSONObject) : () -> Unit {
    override fun invoke() {
                        owner.open("social/thread/${t.optString("threadId")}")
                    }
    }
