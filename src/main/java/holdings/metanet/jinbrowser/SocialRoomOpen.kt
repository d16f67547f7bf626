package holdings.metanet.jinbrowser

import org.json.JSONObject

/**
 * Opens a course room's thread at social/thread/room:<courseId>.
 */
class SocialRoomOpen(private val owner: MainActivity, private val o: JSONObject) : () -> Unit {
    override fun invoke() {
                        owner.open("social/thread/room:${o.optString("courseId")}")
                    }
    }
