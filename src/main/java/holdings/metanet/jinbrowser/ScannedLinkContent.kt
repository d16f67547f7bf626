package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class ScannedLinkContent(
    private val activity: MainActivity,
    private val hit: Scan.Hit
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // Only valid for Scan.Hit.Link; the URL stays selectable for partial copying.
        val url = activity.text((hit as Scan.Hit.Link).url, 14f, activity.cream)
        url.setTextIsSelectable(true)
        c.addView(url)
        activity.buttons(
            c,
            activity.button("Open", action = OpenLinkAction(activity, hit)),
            activity.button("Copy", false, CopyLinkAction(activity, hit)),
        )
    }
}
