package holdings.metanet.jinbrowser

import android.widget.LinearLayout

import org.json.JSONObject

internal class SchoolSubjectsContent(
    private val activity: MainActivity,
    private val hub: JSONObject,
) : (LinearLayout) -> Unit {
    override fun invoke(k: LinearLayout) {
        // One row per subject; the trailing field reads done over steps, e.g. 3/10.
        for (subject in activity.objs(hub.optJSONArray("subjects"))) {
            activity.row(
                k,
                subject.optString("icon") + "  " + subject.optString("title"),
                subject.optString("blurb"),
                "${subject.optInt("done")}/${subject.optInt("steps")}",
                OpenSubjectAction(activity, subject),
            )
        }
    }
}
