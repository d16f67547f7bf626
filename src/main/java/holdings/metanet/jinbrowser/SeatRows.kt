package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import holdings.metanet.jincore.Api
import org.json.JSONObject

/** Agent seat rows — each opens the seat's paymail when it has one. */
internal class SeatRows(private val seats: List<JSONObject>, private val activity: MainActivity) :
    (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // The subtitle omits a blank paymail, but why is always included, as an empty string when
        // absent.
        seats.forEach { s ->
            activity.row(c, Api.seatName(s.optString("seat")),
                listOfNotNull(s.optString("paymail").takeIf { it.isNotBlank() },
                    s.optString("why")).joinToString(" · "), // paymail, then why
                action = OpenSeatPaymail(s, activity))
        }
    }
}
