package holdings.metanet.jinbrowser

import holdings.metanet.jincore.ThemeCatalog
import holdings.metanet.jincore.ThemeLayer
import holdings.metanet.jincore.ThemeStore

internal class ThemeLayerCycleAction(
    private val mainActivity: MainActivity,
    private val layer: ThemeLayer,
    private val own: String?
) : () -> Unit {
    override fun invoke() {
        // null comes first and means "follow the theme". An unknown own gives index -1, and the
        // last id wraps back to null.
        val order = listOf<String?>(null) + ThemeCatalog.all().map { it.id }
        ThemeStore.setLayer(mainActivity, layer, order[(order.indexOf(own) + 1) % order.size])
        mainActivity.relaunchThemes()
    }
}
