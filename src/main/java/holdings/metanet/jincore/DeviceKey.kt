package holdings.metanet.jincore

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * This phone's sign-in key: EC P-256 in the Android Keystore. Where the phone has a screen lock
 * the key works only for a while after an unlock; signing outside that window throws
 * UserNotAuthenticatedException, and callers confirm the lock and try again.
 * Public key: standard Base64 of the X.509 SubjectPublicKeyInfo. Signature: Base64 of the DER
 * SHA256withECDSA signature.
 */
object DeviceKey {
    private const val ALIAS = "jin-device-key-v1"

    /** Make the key if it is missing or was invalidated by a lock-screen change. */
    fun ensure() {
        val ks = keyStore()
        if (ks.containsAlias(ALIAS)) try {
            Signature.getInstance("SHA256withECDSA").initSign(ks.getKey(ALIAS, null) as PrivateKey)
            return
        } catch (_: KeyPermanentlyInvalidatedException) { ks.deleteEntry(ALIAS) }
        generate(null)
    }

    fun exists(): Boolean = try { keyStore().containsAlias(ALIAS) } catch (_: Exception) { false }

    /** Reading the public key needs no unlock; a missing key is made first. */
    fun publicKeyB64(): String {
        if (!exists()) generate(null)
        return publicB64(ALIAS)!!
    }

    fun sign(text: String): String = signB64(ALIAS, text) ?: throw IllegalStateException("No device key on this phone yet.")

    /** Replace the key with one whose certificate chain attests the court's challenge. The
     *  public key, and so the fingerprint, changes. */
    fun regenerateAttested(challengeB64: String) {
        keyStore().deleteEntry(ALIAS)
        generate(Base64.decode(challengeB64, Base64.DEFAULT))
    }

    /** The key's certificate chain, leaf first, as DER. Empty when there is no key. */
    fun attestationChainDer(): List<ByteArray> =
        keyStore().getCertificateChain(ALIAS)?.map { it.encoded } ?: emptyList()

    // A phone without a secure lock screen can't make an unlock-bound key; it gets one without.
    private fun generate(challenge: ByteArray?) {
        try { newEcKey(ALIAS, true, challenge) } catch (_: Exception) { newEcKey(ALIAS, false, challenge) }
    }
}

/** Seconds an unlock keeps an unlock-bound key usable. */
private const val AUTH_SECONDS = 120

internal fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

internal fun newEcKey(alias: String, auth: Boolean, challenge: ByteArray? = null) {
    val b = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
    if (auth) {
        b.setUserAuthenticationRequired(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            b.setUserAuthenticationParameters(AUTH_SECONDS, KeyProperties.AUTH_DEVICE_CREDENTIAL or KeyProperties.AUTH_BIOMETRIC_STRONG)
        else @Suppress("DEPRECATION") b.setUserAuthenticationValidityDurationSeconds(AUTH_SECONDS)
    }
    if (challenge != null) b.setAttestationChallenge(challenge)
    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply { initialize(b.build()) }.generateKeyPair()
}

/** Null when the alias holds no key. */
internal fun publicB64(alias: String): String? =
    keyStore().getCertificate(alias)?.publicKey?.encoded?.let { Base64.encodeToString(it, Base64.NO_WRAP) }

/** Null when the alias holds no key. */
internal fun signB64(alias: String, text: String): String? {
    val key = keyStore().getKey(alias, null) as? PrivateKey ?: return null
    return Signature.getInstance("SHA256withECDSA").run {
        initSign(key); update(text.toByteArray()); Base64.encodeToString(sign(), Base64.NO_WRAP)
    }
}
