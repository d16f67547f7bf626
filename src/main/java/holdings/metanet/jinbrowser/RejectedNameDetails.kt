package holdings.metanet.jinbrowser

import android.graphics.Typeface
import android.widget.LinearLayout

/**
 * Shown when what was typed is not something Jin will go looking for.
 *
 * Says why, and shows what was typed spelled so a reader can see it.
 */
internal class RejectedNameDetails(
    private val activity: MainActivity,
    private val rejected: NameLookup.Parsed.Rejected,
) : (LinearLayout) -> Unit {

    override fun invoke(col: LinearLayout) {
        col.addView(
            activity.text("Not looked up", 18f, activity.TEAL, true),
        )
        col.addView(
            activity.text(rejected.reason.text, 14f, activity.cream).apply {
                setPadding(0, activity.dp(6), 0, 0)
            },
        )

        // Show what was typed, spelled out.
        if (rejected.shown.isNotEmpty()) {
            // The heading and spelled-out text appear only when something was typed.
            col.addView(
                activity.text("What was typed, spelled out", 12f, activity.muted).apply {
                    setPadding(0, activity.dp(10), 0, 0)
                },
            )
            col.addView(
                activity.text(rejected.shown, 14f, activity.cream).apply {
                    // Monospace gives each character the same width, so look-alike characters can
                    // be told apart.
                    typeface = Typeface.MONOSPACE
                    setTextIsSelectable(true)
                },
            )
        }

        // Added in every case, whether or not the typed text is shown.
        col.addView(
            activity.text(
                "Nothing was sent anywhere and this was not searched.", 12f, activity.muted,
            ).apply { setPadding(0, activity.dp(10), 0, 0) },
        )
    }
}
