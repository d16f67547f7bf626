package holdings.metanet.jinbrowser

internal class CopyTextAction(
    private val activity: MainActivity,
    private val hit: Scan.Hit
) : () -> Unit {
    override fun invoke() {
        // Throws ClassCastException unless the hit is a Scan.Hit.Text.
        activity.copy("Text", (hit as Scan.Hit.Text).text)
    }
}
