package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DesignPacks

/** The Apply button: applies this design pack. */
internal class DesignPackApply(
    private val activity: MainActivity,
    private val p: DesignPacks.Info,
) : () -> Unit {
    /**
     * Only the pack id is handed on.
     */
    override fun invoke() { activity.applyDesignPack(p.id) }
}
