package holdings.metanet.jincore

/** The signed-in session's key (Keystore EC P-256, no unlock needed). Absent until a sign-in makes it. */
object SessionKey {
    private const val ALIAS = "jin-session-key-v1"

    fun publicKeyB64(): String? = publicB64(ALIAS)

    /** A new session key (any old one replaced); returns its public key. */
    fun create(): String { delete(); newEcKey(ALIAS, false); return publicB64(ALIAS)!! }

    fun sign(text: String): String? = signB64(ALIAS, text)

    /** Never throws; deleting a missing key does nothing. */
    fun delete() { try { keyStore().deleteEntry(ALIAS) } catch (_: Exception) { } }
}
