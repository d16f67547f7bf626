/*
 * On invoke, passes the captured search box and activity to homeSearchBoxSubmit.
 */
package holdings.metanet.jinbrowser

import android.widget.EditText

class HomeSearchBoxLambda(
    private val box: EditText,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        homeSearchBoxSubmit(box, activity)
    }
}
