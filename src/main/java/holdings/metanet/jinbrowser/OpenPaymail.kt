package holdings.metanet.jinbrowser

import org.json.JSONObject

/** Opens the paymail route for a row. */
internal class OpenPaymail(private val activity: MainActivity, private val p: JSONObject) :
    () -> Unit {
    /**
     * Unlike OpenSeatPaymail, this opens even when the paymail is blank.
     */
    override fun invoke() = activity.open(
        "paymail/${p.optString("paymail")}")
}
