package holdings.metanet.jinbrowser

import java.text.Normalizer
import java.util.Locale

/**
 * On-device backstop for search. Refuses queries that name a protected
 * handle or contain keys, addresses, secret phrasings or a recovery phrase.
 * This is only a short fixed list; the full list is decided elsewhere.
 */
object SearchRefusal {

    /** Maximum query length. */
    const val MAX_QUERY = 120
    /**
     * Longer queries are refused without being inspected, which keeps the normalization and the
     * seed scan bounded per query.
     */
    private const val MAX_CHECK = 4000

    /** Message shown in place of results when a search is refused. */
    const val REFUSAL_NOTE =
        "This search isn't available. The court decides which names and keys " +
        "are off limits; this app only has a short fixed backstop and doesn't " +
        "know the owner's aliases."

    // Protected handles, matched against the folded, letters-only view, so
    // accents, case, look-alike letters, leetspeak and separators don't hide them.
    private val PROTECTED = listOf("jordan", "jordanchain")

    // Crypto identifiers. ADDRESS is matched against the raw query, the rest
    // against the key view (zero-width stripped, NFKC, separators removed).
    private val ADDRESS = Regex("\\b[13mn2][1-9A-HJ-NP-Za-km-z]{25,34}\\b")
    /**
     * No word boundaries here, because the key view has had its separators removed. A spaced or
     * dotted address still matches once it has been rejoined. Ordinary words rejoined match the
     * shape too, so a match counts only with a digit after its first character and a capital
     * letter, as an address has.
     */
    private val ADDRESS_COLLAPSED = Regex("[13][1-9A-HJ-NP-Za-km-z]{25,34}")
    /**
     * Matched against the lowercased key view, so an all-caps bech32 string or hex key is caught
     * too.
     */
    private val BECH32 = Regex("bc1[02-9ac-hj-np-z]{20,70}")

    // 64 hex digits, e.g. a raw private key.
    private val HEX64 = Regex("[0-9a-f]{64}")

    private val WIF = Regex("(?:5[HJK][1-9A-HJ-NP-Za-km-z]{49}|[KL][1-9A-HJ-NP-Za-km-z]{51})")
    private val EXTENDED = Regex("[xyzYZtuvUV](?:prv|pub)[1-9A-HJ-NP-Za-km-z]{40,}")
    /**
     * Anchored to a whole word and checked against the lowercased word list, so only lowercase
     * first letters are needed.
     */
    private val EXTENDED_WORD = Regex("^[xyztuv](prv|pub)$")

    private val SECRET_PHRASES = listOf(
        "privatekey", "secretkey", "seedphrase", "recoveryphrase",
        "recoverywords", "recoveryseed", "mnemonic", "walletseed",
        "backupphrase", "secretrecovery",
    )

    private val STOP = setOf(
        "the", "and", "for", "with", "from", "that", "this", "are",
        "was", "how", "what", "who", "your", "you",
    )

    // Number of consecutive seed words that counts as a recovery phrase.
    private const val SEED_WORDS = 12

    // --- normalization. Two views: the key view strips invisible format
    // characters, NFKC-folds and removes separators, keeping case for the
    // key and address shapes; the word view NFKD-folds, lowercases, drops
    // combining marks and maps Cyrillic/Greek look-alikes to Latin letters ---
    private val ZERO_WIDTH =
        Regex("[\\u200b-\\u200f\\u202a-\\u202e\\u2060-\\u2064\\u00ad\\u034f" +
            "\\u061c\\u180e\\ufeff\\ufe00-\\ufe0f]")
    /**
     * Applied after lowercasing, so only the lowercase forms of look-alike letters are needed.
     */
    private val LOOKALIKE = mapOf(
        '\u0430' to 'a', '\u0435' to 'e', '\u043e' to 'o', '\u03bf' to 'o', '\u0440' to 'p',
        '\u03c1' to 'p', '\u0441' to 'c', '\u0443' to 'y', '\u0445' to 'x', '\u0456' to 'i',
        '\u0131' to 'i', '\u0432' to 'b', '\u043d' to 'h', '\u043a' to 'k', '\u03ba' to 'k',
        '\u043c' to 'm', '\u0442' to 't', '\u03c4' to 't', '\u0455' to 's', '\u0458' to 'j',
        '\u03b1' to 'a', '\u03b5' to 'e',
    )

    // Separators removed from the key view.
    private val KEY_VIEW_SEPARATORS = Regex("[\\s\\p{Pd}_.,:;|/\\\\'\"`~*+=()\\[\\]{}<>]+")

    private fun keyView(s: String): String =
        KEY_VIEW_SEPARATORS.replace(
            Normalizer.normalize(ZERO_WIDTH.replace(s, ""), Normalizer.Form.NFKC)
                .replace("%40", "@"),   // URL-escaped @
            "")

    /** Leetspeak digits and symbols folded to the letters they stand for. */
    private val LEET = mapOf(
        '0' to 'o', '1' to 'i', '3' to 'e', '4' to 'a', '5' to 's',
        '7' to 't', '@' to 'a', '$' to 's', '!' to 'i',
    )

    private fun foldDigits(s: String) = buildString {
        for (ch in s) append(LEET[ch] ?: ch)
    }

    private fun wordView(s: String) = buildString {
        for (ch in Normalizer.normalize(ZERO_WIDTH.replace(s, ""), Normalizer.Form.NFKD)
            .replace("%40", "@")          // URL-escaped @
            .lowercase()) {
            val t = Character.getType(ch)
            // Whitespace control characters are kept so that word splitting and the space count
            // still see them.
            if (t == Character.NON_SPACING_MARK.toInt() ||   // combining marks left
                t == Character.COMBINING_SPACING_MARK.toInt() ||  // over from the
                t == Character.ENCLOSING_MARK.toInt() ||         // decomposition
                t == Character.FORMAT.toInt() ||                 // invisible formatting
                (t == Character.CONTROL.toInt() && !ch.isWhitespace())) continue
            append(LOOKALIKE[ch] ?: ch)
        }
    }

    /** Splits the word view into letter runs; three or more single letters
     *  in a row merge into one word, so a spaced-out spelling reads whole. */
    private fun words(wv: String): List<String> {
        val raw = Regex("\\p{L}+").findAll(wv).map { it.value }.toList()
        val out = ArrayList<String>(raw.size)
        var i = 0
        while (i < raw.size) {
            var j = i
            while (j < raw.size && raw[j].length == 1) j++
            if (j - i >= 3) {
                // For example, "j o r d a n" becomes "jordan", while two single letters in a row
                // stay separate.
                out.add(raw.subList(i, j).joinToString(""))
                i = j
            } else {
                out.add(raw[i]); i++
            }
        }
        return out
    }

    /** True when SEED_WORDS consecutive words are BIP39 words or start with
     *  a BIP39 four-letter prefix. */
    private fun looksLikeSeed(ws: List<String>): Boolean {
        var run = 0
        for (w in ws) {
            // Words under three letters reset the run. The prefix path also needs at least four
            // letters, so a short word can't pass on its prefix alone.
            run = if (w.length >= 3 &&
                (w in Bip39Words.SET ||
                    (w.take(4) in Bip39Words.PREFIX4 && w.length >= 4)))
                run + 1 else 0
            if (run >= SEED_WORDS) return true
        }
        return false
    }

    /** The same check on a spaceless letter stream: a dynamic program from
     *  the end finds the longest chain of BIP39 words of 3 to 8 letters. */
    private fun looksLikeRunTogetherSeed(letters: String): Boolean {
        // Twelve words of at least three letters need at least 36 letters.
        if (letters.length < 36) return false
        val dp = IntArray(letters.length + 1)
        for (i in letters.length - 1 downTo 0) {
            var best = 0
            for (l in 3..8) {
                if (i + l > letters.length) break
                // dp[i] is the longest chain of consecutive 3 to 8 letter words starting at i, so
                // a 36-letter stream of twelve 3-letter words gives dp[0] = 12.
                if (letters.substring(i, i + l) in Bip39Words.SET) best = maxOf(best, dp[i + l] + 1)
            }
            dp[i] = best
            if (best >= SEED_WORDS) return true
        }
        return false
    }

    fun refused(q: String): Boolean {
        if (q.length > MAX_CHECK) return true
        val k = keyView(q)
        val wv = wordView(q)
        val ws = words(wv)

        // identity: the protected handles in the leet-folded letters-only view
        val letters = lettersOnly(foldDigits(wv))
        // This is a substring match, so any longer word containing a handle is refused as well.
        if (PROTECTED.any { letters.contains(it) })
            return true

        // exact crypto identifiers
        if (ADDRESS.containsMatchIn(q) || ADDRESS_COLLAPSED.findAll(k).any { m ->
                m.value.drop(1).any { it.isDigit() } && m.value.any { it.isUpperCase() } }
            || BECH32.containsMatchIn(k.lowercase())
            || HEX64.containsMatchIn(k.lowercase()) || WIF.containsMatchIn(k)
            || EXTENDED.containsMatchIn(k)
        ) return true
        // extended-key prefixes (xprv, zpub, ...) or "wif" as a word
        if (ws.any { EXTENDED_WORD.matches(it) || it == "wif" }) return true

        // secrets: named recovery phrasings and BIP39 seed-shaped runs
        if (SECRET_PHRASES.any { it in letters }) return true
        // This runs before the spacing gate below, so spaced seed words are always checked.
        if (looksLikeSeed(ws)) return true

        // A spaced query passes here unless at least 70% of its letter runs
        // are single letters.
        val spaceCount = wv.count { it.isWhitespace() }
        val lengths = Regex("\\p{L}+").findAll(wv).map { it.value.length }.toList()
        if (spaceCount > 2) {
            if (lengths.isEmpty()) return false
            val singles = lengths.count { it == 1 }
            // For example, 6 single letters out of 10 runs gives 60 < 70, so the query passes.
            // With 7 out of 10 it falls through to the run-together check.
            if (singles * 10 < lengths.size * 7) return false
        }

        // seed words run together without separators
        return looksLikeRunTogetherSeed(lettersOnly(wv))
    }

    /**
     * Only ASCII a to z is kept. Input is already lowercased and folded, and any letter still
     * outside that range is dropped.
     */
    private fun lettersOnly(s: String) = s.filter { it in 'a'..'z' }
}
