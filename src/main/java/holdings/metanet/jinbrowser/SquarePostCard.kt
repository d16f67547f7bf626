package holdings.metanet.jinbrowser

import android.widget.LinearLayout

import org.json.JSONObject

/**
 * One row in the square's posts list. Author line (paymail in gold +
 * `#seq · ago`), "↳ reply to #parent" if it's a reply, the post text
 * (selectable), and a "Reply" link that arms activity.replyTo.
 */
class SquarePostCard(
    private val activity: MainActivity,
    private val p: JSONObject,
    private val me: String?,
) : (LinearLayout) -> Unit {

    override fun invoke(c: LinearLayout) {
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(
            activity.text(p.optString("paymail"), 14f, activity.gold, true),
            LinearLayout.LayoutParams(0, -2, 1f),
        )
        // optInt gives 0 when seq is missing, so such a post shows as #0 and Reply would target 0.
        val seq = p.optInt("seq")
        // When ago returns null, the " · ago" suffix is left off.
        val ago = activity.ago(p.optString("ts"))?.let { " · $it" } ?: ""
        row.addView(activity.text("#$seq$ago", 12f, activity.muted))
        c.addView(row)
        // isNull is true for a missing key and for JSON null alike, so only posts with a real
        // parent get this line.
        if (!p.isNull("replyTo")) {
            c.addView(activity.text("↳ reply to #${p.optInt("replyTo")}", 12f, activity.muted))
        }
        c.addView(activity.text(p.optString("text"), 15f, activity.cream).apply {
            setTextIsSelectable(true)
            setPadding(0, activity.dp(4), 0, 0)
        })
        // Only a signed-in viewer can set a reply target.
        if (me != null) {
            c.addView(
                activity.text("Reply", 13f, activity.gold, true).apply {
                    setPadding(0, activity.dp(8), 0, 0)
                    setOnClickListener {
                        activity.replyTo = p.optInt("seq")
                        // The rerender switches the composer to "Replying to #seq".
                        activity.rerender()
                    }
                },
            )
        }
    }
}
