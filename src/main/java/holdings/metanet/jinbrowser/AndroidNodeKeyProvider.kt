/*
 * Keeps one EC P-256 signing key under a fixed alias in the Android Keystore and creates it on
 * first use. Both public-key export and signing call ensure first, so either can be the first
 * call. Signatures are SHA256withECDSA over the raw bytes given.
 */
package holdings.metanet.jinbrowser

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The node's identity key, kept in the Android Keystore; the private key
 * never leaves it.
 *
 * Algorithm: ECDSA P-256 / SHA-256.
 */
class AndroidNodeKeyProvider : NodeKeyProvider {
    /**
     * Each access fetches and loads the keystore again; no instance is cached.
     */
    private val ks: KeyStore
        get() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun ensure() {
        // If the lookup throws, the key is treated as absent and a key is generated under the
        // alias.
        val exists = try { ks.containsAlias(ALIAS) } catch (_: Exception) { false }
        if (exists) return
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        // The key may only sign, and only with SHA-256 digests.
        kpg.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        kpg.generateKeyPair()
    }

    override fun nodePublicKeyB64Url(): String {
        ensure()
        // The X.509 SubjectPublicKeyInfo DER encoding of the public key, taken from the
        // certificate the keystore holds for the alias.
        val x509 = ks.getCertificate(ALIAS).publicKey.encoded
        // URL-safe Base64 with no padding and no line breaks.
        return Base64.encodeToString(x509, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

    override fun signBytes(data: ByteArray): ByteArray {
        ensure()
        // Keystore entries take no password, so null is passed.
        val priv = ks.getKey(ALIAS, null) as PrivateKey
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(priv)
            update(data)
            sign()
        }
    }

    /**
     * Changing the alias makes ensure create a new key, so the node gets a new identity.
     */
    companion object { const val ALIAS = "jin-node-key-v1" }
}
