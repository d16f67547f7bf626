package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** Shown when the name host can't answer a lookup right now; nothing is presented as true. */
internal class LookupCardUnavailable(private val activity: MainActivity, private val o: NameLookup.Outcome) : Function1<LinearLayout, Unit> { override fun invoke(c: LinearLayout) { kotlin.run {
            // Valid only for an Unavailable outcome. It offers no actions, and its reason is shown
            // small and muted below the fixed text.
            c.addView(activity.text("Name lookup not available yet", 18f, activity.TEAL, true))
            c.addView(activity.text(".bsv names are answered by the Jin name host, and it can't answer right now. Nothing is shown as true.", 14f, activity.cream))
            c.addView(activity.text((o as NameLookup.Outcome.Unavailable).why, 12f, activity.muted).apply { setPadding(0, activity.dp(6), 0, 0) })
        } }
}
