/*
 * Builds one design-pack entry inside the given container: the art when a matching drawable
 * exists, a text column with name, optional blurb and edition, and, unless the pack is active, a
 * button that applies it through DesignPackApply.
 */
package holdings.metanet.jinbrowser

import android.view.Gravity
import android.widget.LinearLayout
import holdings.metanet.jincore.DesignPacks

/** One pack row: the ic_pack_<id> art when that drawable exists, text only otherwise;
 * the active pack shows a checkmark and no action; the rest get Apply. */
internal class DesignPackCard(
    private val activity: MainActivity,
    private val p: DesignPacks.Info,
    private val on: Boolean,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        val row = LinearLayout(activity); row.orientation = LinearLayout.HORIZONTAL; row.gravity = Gravity.CENTER_VERTICAL
        // Android resource names cannot contain hyphens, so "jin-dynasty" is looked up as
        // "ic_pack_jin_dynasty".
        val resName = "ic_pack_" + p.id.replace("-", "_")
        // getIdentifier returns 0 when no such drawable exists, leaving the row text-only.
        val resId = activity.resources.getIdentifier(resName, "drawable", activity.packageName)
        if (resId != 0) {
            val art = android.widget.ImageView(activity)
            art.setImageResource(resId)
            val side = activity.dp(56)
            val artParams = LinearLayout.LayoutParams(side, side)
            artParams.rightMargin = activity.dp(12)
            art.layoutParams = artParams
            row.addView(art)
        }
        val text = LinearLayout(activity); text.orientation = LinearLayout.VERTICAL
        // Zero width with weight 1 gives the text column whatever space the art leaves.
        text.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        text.addView(activity.text((if (on) "✓ " else "") + p.name, 16f, activity.cream, true))
        if (p.blurb.isNotBlank()) text.addView(activity.text(p.blurb, 13f, activity.muted))
        text.addView(activity.text("${p.edition} edition", 11f, activity.muted))
        row.addView(text)
        c.addView(row)
        // The button goes into c, not row, so it sits below the row.
        if (!on) {
            val apply = if (p.id == "jin-dynasty") "Restore Jin Dynasty" else "Apply"
            c.addView(activity.button(apply, false, DesignPackApply(activity, p)))
        }
    }
}
