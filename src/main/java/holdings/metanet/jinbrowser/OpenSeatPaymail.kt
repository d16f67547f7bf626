package holdings.metanet.jinbrowser

import org.json.JSONObject

/** Opens a seat's paymail route when the seat has one. */
internal class OpenSeatPaymail(private val seat: JSONObject, private val activity: MainActivity) :
    () -> Unit {
    override fun invoke() {
        // A blank or missing paymail makes the tap do nothing.
        seat.optString("paymail").takeIf { it.isNotBlank() }?.let {
            activity.open("paymail/$it")
        }
    }
}
