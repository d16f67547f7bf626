package holdings.metanet.jinbrowser

/** The BIP-39 English word list, read from the copy that bitcoinj-core ships. */
object Bip39Words {
    val SET: Set<String> by lazy {
        Bip39Words::class.java.getResourceAsStream("/org/bitcoinj/crypto/mnemonic/wordlist/english.txt")!!
            .bufferedReader().useLines { lines -> lines.map { it.trim() }.filter { it.isNotEmpty() }.toSet() }
    }

    /** The first four letters of every word, which BIP-39 makes unique. */
    val PREFIX4: Set<String> by lazy { SET.map { it.take(4) }.toSet() }
}
