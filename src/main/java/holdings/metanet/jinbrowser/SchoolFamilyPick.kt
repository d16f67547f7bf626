/*
 * Makes the given learner current by passing its id to useLearner.
 */
package holdings.metanet.jinbrowser

import org.json.JSONObject

internal class SchoolFamilyPick(private val activity: MainActivity, private val learner: JSONObject) : () -> Unit {
    override fun invoke() {
        activity.useLearner(learner.optString("id"))
    }

}
