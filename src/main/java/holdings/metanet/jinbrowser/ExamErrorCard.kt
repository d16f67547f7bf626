package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import org.json.JSONObject

/** Shown when the `paper` fetch produced an `{error}` JSON: a warn
 *  "The exam couldn't open" title, the JSON's `error` text, and a
 *  "Try again" button backed by [RerenderAction]. */
internal class ExamErrorCard(
    private val activity: MainActivity,
    private val res: JSONObject,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // A bold warn-coloured title sets this apart from the error text below.
        c.addView(
            activity.text("The exam couldn't open", 17f, activity.warn, true)
        )
        c.addView(activity.text(res.optString("error"), 14f, activity.cream))
        // Retrying redraws the whole screen. This card does not refetch the paper.
        activity.buttons(c, activity.button("Try again") { RerenderAction(activity)() })
    }
}

/**
 * The non-OK submit response. Warn-colored "Not just yet" + either `reason`,
 * `message`, or a safe fallback, + a "Try again" button.
 */
class ExamSubmitErrorCard(private val activity: MainActivity, private val r: JSONObject) : (LinearLayout) -> Unit {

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
