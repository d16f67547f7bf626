/*
 * Adds to the reader screen container a full-width link field prefilled with readerUrl and a Read
 * button.
 */
package holdings.metanet.jinbrowser

import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

internal class ReaderScreenInputSection(private val activity: MainActivity) : Function1<LinearLayout, Unit> {
    override fun invoke(c: LinearLayout) { with(activity) {
        val urlBox: EditText =
            activity.input(
                "Paste an article link",
                readerUrl,
            )

        c.addView(
            urlBox,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(4) },
        )

        // A new ReaderScreenReadAction is built on each tap, so it reads whatever urlBox holds at
        // that moment.
        activity.buttons(
            c,
            activity.button(
                    "Read",
                    ) { ReaderScreenReadAction(activity, urlBox).invoke() },
        )
    }}
}
