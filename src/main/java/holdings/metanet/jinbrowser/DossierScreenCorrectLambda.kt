/*
 * Sends a correct review for the item id with the EditText's text, read at invocation.
 */
package holdings.metanet.jinbrowser

import android.widget.EditText

class DossierScreenCorrectLambda(
    private val activity: MainActivity,
    private val id: String,
    private val fix: EditText,
) : () -> Unit {
    override fun invoke() {
        activity.sendReview(id, "correct", fix.text.toString())
    }
}
