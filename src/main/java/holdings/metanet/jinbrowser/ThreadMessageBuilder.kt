package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import holdings.metanet.jincore.Api
import org.json.JSONObject

internal class ThreadMessageBuilder(private val mainActivity: MainActivity, private val message: JSONObject) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // Header row: sender name, then the age only when ago returns one.
        c.addView(LinearLayout(mainActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Width 0 with weight 1 lets the name take the spare space and pushes the age to the
            // right edge.
            addView(
                mainActivity.text(Api.seatName(message.optString("from")), 14f, mainActivity.gold, true),
                LinearLayout.LayoutParams(0, -2, 1f)
            )
            mainActivity.ago(message.optString("ts"))?.let { addView(mainActivity.text(it, 12f, mainActivity.muted)) }
        })
        c.addView(mainActivity.text(message.optString("text"), 15f, mainActivity.cream).apply {
            // Lets the reader copy the message text.
            setTextIsSelectable(true)
            setPadding(0, mainActivity.dp(4), 0, 0)
        })
    }
}
