/*
 * Click handler that accepts one consent offer using its nodeId, grant and line fields, which
 * become empty strings when absent.
 */
package holdings.metanet.jinbrowser

import org.json.JSONObject

    internal class ConsentAllowAction(
        private val activity: MainActivity,
        private val o: JSONObject,
    ) : () -> Unit {
        override fun invoke() {
            activity.acceptConsent(o.optString("nodeId"), o.optString("grant"), o.optString("line"))
        }
    }
