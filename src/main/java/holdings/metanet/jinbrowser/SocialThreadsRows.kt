package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import holdings.metanet.jincore.Api
import org.json.JSONObject

class SocialThreadsRows(private val threads: List<JSONObject>, private val owner: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        threads.forEach { t ->
                val last = t.optJSONObject("last")
                owner.row(c, owner.threadTitle(t),
                    last?.let { "${Api.seatName(it.optString("seat"))}: ${it.optString("text")}" },
                    owner.ago(last?.optString("ts")), SocialThreadOpen(owner, t))
            }
        }
    }
