/*
 * Opens the course page whose path ends with the course object's id.
 */
package holdings.metanet.jinbrowser

import org.json.JSONObject

class CourseOpenAction(
    private val activity: MainActivity,
    private val o: JSONObject,
) : () -> Unit {
    override fun invoke() {
        activity.open("school/course/${o.optString("id")}")
    }
}
