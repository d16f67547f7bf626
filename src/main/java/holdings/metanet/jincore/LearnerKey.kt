package holdings.metanet.jincore

/** The learner's exam key (Keystore EC P-256), made on first use. It needs no unlock, so a child
 *  can sit an exam without the parent's screen lock. */
object LearnerKey {
    private const val ALIAS = "jin-learner-key-v1"

    fun publicKeyB64(): String = publicB64(ensure())!!

    fun sign(text: String): String = signB64(ensure(), text)!!

    private fun ensure(): String {
        if (!keyStore().containsAlias(ALIAS)) newEcKey(ALIAS, false)
        return ALIAS
    }
}
