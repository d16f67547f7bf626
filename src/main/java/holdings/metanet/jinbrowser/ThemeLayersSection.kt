package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import holdings.metanet.jincore.ThemeCatalog
import holdings.metanet.jincore.ThemeChoice
import holdings.metanet.jincore.ThemeLayer

internal class ThemeLayersSection(private val choice: ThemeChoice, private val mainActivity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // One row per layer, showing the resolved theme name, so an unset layer shows the theme it
        // inherits.
        ThemeLayer.entries.forEach { part ->
            val own = choice.layers[part]
            mainActivity.row(
                c,
                part.label,
                if (own == null) "Follows the theme above" else "Custom",
                ThemeCatalog.theme(choice.idFor(part)).name,
                ThemeLayerCycleAction(mainActivity, part, own)
            )
        }
    }
}
