/*
 * Fills the card for a found name. It has an identity row, a caution line, a profile line and two
 * buttons. Open in Capsa gets the card itself, so its handler can add a note to this same card.
 */
package holdings.metanet.jinbrowser

import android.graphics.Bitmap
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/** The answer card for a name the host found; it names the host that answered. */
internal class LookupCardFound(private val activity: MainActivity, private val avatar: Bitmap?, private val o: NameLookup.Outcome) : Function1<LinearLayout, Unit> { override fun invoke(c: LinearLayout) { kotlin.run {
            // The identity row puts the optional avatar beside a vertical column of the name and
            // handle.
            val identity = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                // With no avatar bitmap, the row has no image and the text column starts at the
                // left edge.
                avatar?.let {
                    addView(ImageView(activity).apply { setImageBitmap(it); scaleType = ImageView.ScaleType.CENTER_CROP },
                        LinearLayout.LayoutParams(activity.dp(56), activity.dp(56)).apply { rightMargin = activity.dp(12) })
                }
                val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                (o as NameLookup.Outcome.Found).name?.let { col.addView(activity.text(it, 18f, activity.cream, true)) }
                // The handle is monospace and selectable, so the user can copy part of it by hand.
                col.addView(activity.text((o as NameLookup.Outcome.Found).handle, 15f, activity.TEAL).apply { typeface = Typeface.MONOSPACE; setTextIsSelectable(true) })
                addView(col)
            }
            c.addView(identity)
            // The 10dp top padding separates the caution from the identity row above it.
            c.addView(activity.text("Answered by ${(o as NameLookup.Outcome.Found).host}. This shows the host's answer; it is not proof of who owns the name.", 12f, activity.muted).apply { setPadding(0, activity.dp(10), 0, 0) })
            // Example: a profileNote of "Profile public" with capCount 3 gives "Profile public · 3
            // capabilities".
            c.addView(activity.text("${(o as NameLookup.Outcome.Found).profileNote} · ${(o as NameLookup.Outcome.Found).capCount} capabilities", 12f, activity.muted))
            activity.addTeal(c, activity.tealButton("Open in Capsa", true, LookupCardOpenInCapsa(activity, o, c)))
            activity.addTeal(c, activity.tealButton("Copy paymail", false, LookupCardCopyPaymail(activity, o)))
        } }
}
