package holdings.metanet.jinbrowser

import android.widget.EditText

/** The "Post" button: hides the keyboard and posts the trimmed text. */
class SquarePostAction(private val activity: MainActivity, private val input: EditText) : () -> Unit {

    override fun invoke() {
        activity.hideKeyboard()
        // Only the text sent to squarePost is trimmed. The stored draft keeps its surrounding
        // whitespace.
        activity.squarePost(input.text.toString().trim())
    }
}
