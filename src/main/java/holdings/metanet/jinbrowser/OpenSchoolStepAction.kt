package holdings.metanet.jinbrowser

import android.net.Uri

import org.json.JSONObject

internal class OpenSchoolStepAction(
    private val activity: MainActivity,
    private val next: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // stepId is percent-encoded so spaces or slashes stay inside one path segment.
        activity.open("school/learn/" + Uri.encode(next.optString("stepId")))
    }
}
