/*
 * Opens the learn page for a step object's id, URI-encoded so the id stays a single path segment.
 */
package holdings.metanet.jinbrowser

import android.net.Uri
import org.json.JSONObject

internal class LearnSubjectStepAction(
    private val activity: MainActivity,
    private val st: JSONObject
) : () -> Unit {
    override fun invoke() {
        activity.open("school/learn/" + Uri.encode(st.optString("id")))
    }
}
