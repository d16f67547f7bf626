package holdings.metanet.jinbrowser

internal class CopyAddressAction(
    private val activity: MainActivity,
    private val hit: Scan.Hit
) : () -> Unit {
    override fun invoke() {
        // Throws ClassCastException unless the hit is a Scan.Hit.Address.
        activity.copy("Address", (hit as Scan.Hit.Address).address)
    }
}
