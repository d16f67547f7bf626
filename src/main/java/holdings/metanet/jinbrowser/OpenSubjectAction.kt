package holdings.metanet.jinbrowser

import org.json.JSONObject

internal class OpenSubjectAction(
    private val activity: MainActivity,
    private val subject: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // The id is appended unencoded, so it must already form a single path segment.
        activity.open("school/subject/" + subject.optString("id"))
    }
}
