package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class ScannedTextContent(
    private val activity: MainActivity,
    private val hit: Scan.Hit
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // Only valid for Scan.Hit.Text; any other hit throws here.
        val text = activity.text((hit as Scan.Hit.Text).text, 15f, activity.cream)
        text.setTextIsSelectable(true)
        c.addView(text)
        activity.buttons(
            c,
            activity.button("Copy", action = CopyTextAction(activity, hit)),
            activity.button("Look it up", false, LookUpTextAction(activity, hit)),
        )
    }
}
