/*
 * Hides the keyboard, stores the trimmed link from urlBox in readerUrl, and only then calls
 * fetchReader.
 */
package holdings.metanet.jinbrowser

import android.widget.EditText

internal class ReaderScreenReadAction(private val activity: MainActivity, private val urlBox: EditText) : Function0<Unit> {
    override fun invoke() { with(activity) {
        hideKeyboard()

        readerUrl = urlBox.text.toString().trim()

        fetchReader()
    }}
}
