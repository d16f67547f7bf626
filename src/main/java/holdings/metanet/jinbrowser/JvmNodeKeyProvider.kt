package holdings.metanet.jinbrowser

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * A plain-JVM [NodeKeyProvider] — an ephemeral, in-memory P-256 keypair. Each instance gets a
 * fresh node identity; nothing is persisted.
 */
class JvmNodeKeyProvider : NodeKeyProvider {
    /**
     * Generated once per instance, so the public key matches every signature from this instance,
     * but not across instances.
     */
    private val keyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()

    override fun nodePublicKeyB64Url(): String = spkiToB64Url(keyPair.public)

    override fun signBytes(data: ByteArray): ByteArray {
        // A fresh Signature per call keeps concurrent calls from sharing signer state; the result
        // is DER-encoded ECDSA.
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(keyPair.private)
        sig.update(data)
        return sig.sign()
    }
}
