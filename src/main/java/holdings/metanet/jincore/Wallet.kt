package holdings.metanet.jincore

import java.math.BigDecimal

/** Amounts as people read them. */
object Wallet {
    /** Satoshis as BSV with no trailing zeros: 1000000 is "0.01 BSV". */
    fun bsv(sats: Long): String =
        BigDecimal(sats).movePointLeft(8).stripTrailingZeros().toPlainString() + " BSV"
}
