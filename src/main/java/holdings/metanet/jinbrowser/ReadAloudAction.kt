/*
 * Speaks the step title and the current card's text as two sentences joined by a period.
 */
package holdings.metanet.jinbrowser

import org.json.JSONObject

internal class ReadAloudAction(
    private val activity: MainActivity,
    private val s: JSONObject,
    private val cards: List<String>,
    private val i: Int
) : () -> Unit {
    override fun invoke() {
        activity.say("${s.optString("title")}. ${cards[i]}")
    }
}
