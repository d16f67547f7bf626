package holdings.metanet.jinbrowser

import android.graphics.Typeface
import android.widget.LinearLayout

import holdings.metanet.jincore.Wallet

internal class ScannedAddressContent(
    private val activity: MainActivity,
    private val hit: Scan.Hit
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // Only valid for Scan.Hit.Address; any other hit throws here.
        val a = hit as Scan.Hit.Address
        val addr = activity.text(a.address, 15f, activity.gold)
        // Monospace keeps the address characters easy to compare when read.
        addr.typeface = Typeface.MONOSPACE
        addr.setTextIsSelectable(true)
        c.addView(addr)
        val amount = a.amountSats
        // The amount line appears only when the scan carried an amount.
        if (amount != null) c.addView(activity.text("Amount asked: " + Wallet.bsv(amount), 14f, activity.cream))
        activity.buttons(
            c,
            activity.button("Copy address", action = CopyAddressAction(activity, hit)),
            activity.button("Scan again", false, ScanAgainAction(activity)),
        )
    }
}
