package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import org.json.JSONObject

/**
 * One row per room with member and message counts; missing counts show as 0.
 */
class SocialRoomsRows(private val rooms: List<JSONObject>, private val owner: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        rooms.forEach { o ->
                owner.row(c, o.optString("title"), "${o.optInt("memberCount")} members · ${o.optInt("messageCount")} messages") { SocialRoomOpen(owner, o)() }
            }
        }
    }
