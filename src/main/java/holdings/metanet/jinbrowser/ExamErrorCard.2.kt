package holdings.metanet.jinbrowser

import android.widget.LinearLayout

import org.json.JSONObject

/**
 * The non-OK submit response. Warn-colored "Not just yet" + either `reason`,
 * `message`, or a safe fallback, + a "Try again" button.
 */
class ExamErrorCard(private val activity: MainActivity, private val r: JSONObject) : (LinearLayout) -> Unit {

    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("Not just yet", 22f, activity.warn, true, true))
        // The text prefers reason, then message, then the fixed line. A failure caught in
        // ExamSubmitTask always fills reason.
        c.addView(
            activity.text(
                r.optString(
                    "reason",
                    r.optString("message", "The school door is closed for a moment — please try again."),
                ),
                14f,
                activity.cream,
            ),
        )
        activity.buttons(c, activity.button("Try again") { RetryAction(activity)() })
    }
}
