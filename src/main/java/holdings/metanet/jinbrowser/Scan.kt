package holdings.metanet.jinbrowser

import holdings.metanet.jincore.JinResolver
import java.util.Locale

/**
 * Pure scan/paste classifier — decide what a raw payload IS, so the wallet can act on it.
 *
 * A QR or pasted string is classified into a typed [Hit]. http(s) URLs are checked first and
 * returned whole, before any of the paymail / address / name checks.
 */
object Scan {
    sealed class Hit {
        data class Address(val address: String, val amountSats: Long?) : Hit()
        data class Paymail(val handle: String, val amountSats: Long?) : Hit()
        data class Name(val name: String) : Hit()
        /** An http(s) URL, kept whole (query params survive). */
        data class Link(val url: String) : Hit()
        /** Anything else, including empty input: the trimmed original string. */
        data class Text(val text: String) : Hit()
    }

    /**
     * @return the [Hit] the string classifies as; unrecognised input becomes [Hit.Text].
     */
    fun parse(raw: String): Hit {
        val s = raw.trim()
        if (s.isEmpty()) return Hit.Text(s)
        // http(s) URLs are returned whole as links.
        if (s.lowercase().let { it.startsWith("https://") || it.startsWith("http://") }) {
            return Hit.Link(s)
        }
        // Strip any payment / URI scheme wrapper: payto:, paymail:, bitcoin:, bitcoinsv:, bsv:.
        // Keep the query string (bip21 ?amount=0.01) instead of dropping it after the scheme strip.
        var body = SCHEMES.firstOrNull { s.lowercase().startsWith(it) }
            ?.let { s.substring(it.length).removePrefix("//") } ?: s
        var query: String? = null
        // Only the first '?' splits; the query keeps everything after it.
        if ('?' in body) { query = body.substringAfter('?'); body = body.substringBefore('?') }
        body = body.trim().removePrefix("$")

        // Paymail first, then address, then name.
        JinResolver.normalizePaymail(body)?.let { return Hit.Paymail(it, amountSats(query)) }
        // A bare Bitcoin address (P2PKH 1/m/n  or P2SH 3/2, base58, 26-35 chars).
        if (body.matches(ADDR_RE)) return Hit.Address(body, amountSats(query))

        val lower = body.lowercase()
        // A .bsv readable name, matched and returned in lower case.
        if (lower.matches(NAME_RE)) return Hit.Name(lower)

        // The trimmed input is returned, not body, so a stripped scheme and query are kept.
        return Hit.Text(s)
    }

    /** Parse a bip21 `amount=` value into integer sats (fixed point, 8 decimals), or null. */
    fun amountSats(query: String?): Long? {
        if (query == null) return null
        // Only the first amount= pair counts; the key match ignores case.
        val raw = query.split('&').firstOrNull { it.lowercase().startsWith("amount=") }
            ?.substringAfter('=') ?: return null
        val v = raw.trim()
        // At most 8 whole and 8 decimal digits; signs, exponents and commas give null. This also
        // keeps the result within Long.
        if (!v.matches(Regex("^\\d{1,8}(\\.\\d{1,8})?$"))) return null
        val whole = v.substringBefore('.')
        // Example: "0.01" pads to "01000000", giving 0 * 100000000 + 1000000 = 1000000 sats.
        val frac = v.substringAfter('.', "").padEnd(8, '0')
        return whole.toLong() * 100_000_000L + frac.toLong()
    }

    /**
     * The first character plus 25-34 more gives 26-35 characters in total.
     */
    private val ADDR_RE = Regex("^[13mn2][1-9A-HJ-NP-Za-km-z]{25,34}$")
    private val NAME_RE = Regex("^[a-z0-9._-]+\\.bsv$")
    private val SCHEMES = listOf("payto:", "paymail:", "bitcoin:", "bitcoinsv:", "bsv:")
}
