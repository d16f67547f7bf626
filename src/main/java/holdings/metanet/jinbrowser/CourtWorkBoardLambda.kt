/*
 * Adds one row per active task, then rows for done tasks. Each row's detail names the status and
 * the seat that Api.seatName returns for the task's by field.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import holdings.metanet.jincore.Api
import org.json.JSONObject

/** The work board card: active tasks, then the five most recently done. */
class CourtWorkBoardLambda(
    private val activity: MainActivity,
    private val board: JSONObject,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        for (t in activity.objs(board.optJSONArray("active"))) {
            activity.row(c, t.optString("title"), "In progress · ${Api.seatName(t.optString("by"))}")
        }
        // take(5) keeps only the first five objects, in array order.
        for (t in activity.objs(board.optJSONArray("recentDone")).take(5)) {
            activity.row(c, t.optString("title"), "Done · ${Api.seatName(t.optString("by"))}")
        }
    }
}
