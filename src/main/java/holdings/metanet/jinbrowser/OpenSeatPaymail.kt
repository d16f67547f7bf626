package holdings.metanet.jinbrowser

import org.json.JSONObject

/** Opens a seat's paymail route when the seat has one. */
internal class OpenSeatPaymail(private val v: JSONObject, private val x: MainActivity) :
    () -> Unit {
    override fun invoke() {
        // A blank or missing paymail makes the tap do nothing.
        v.optString("paymail").takeIf { it.isNotBlank() }?.let {
            x.open("paymail/$it")
        }
    }
}
