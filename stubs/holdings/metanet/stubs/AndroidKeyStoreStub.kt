// Stands in for the Android Keystore: the "AndroidKeyStore" JCA provider (KeyStore "AndroidKeyStore",
// KeyPairGenerator "EC" taking a KeyGenParameterSpec) and its "AndroidKeyStoreBCWorkaround" signing
// provider, which Robolectric does not have. Keys are EC P-256 held in memory, each with a
// self-signed certificate chain; a spec's attestation challenge goes into the certificate's
// Android key-attestation extension. Signing with a key made with setUserAuthenticationRequired(true)
// throws UserNotAuthenticatedException while userAuthenticated is false, as a locked phone does.
package holdings.metanet.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.UserNotAuthenticatedException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.jce.provider.BouncyCastleProvider

object AndroidKeyStoreStub {
    /** False acts as a phone whose unlock window has passed. */
    @Volatile var userAuthenticated = true

    private class Entry(val pair: KeyPair, val chain: Array<Certificate>, val authBound: Boolean)
    private class StubKey(val inner: PrivateKey, val authBound: Boolean) : PrivateKey {
        override fun getAlgorithm() = "EC"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }
    private val keys = ConcurrentHashMap<String, Entry>()
    private val BC = BouncyCastleProvider() // the JDK's SunEC finds no curves inside Robolectric

    /** Registers the providers (once per JVM class loader) and starts with no keys, unlocked. */
    fun install() {
        keys.clear(); userAuthenticated = true
        if (Security.getProvider("AndroidKeyStore") is Store) return
        Security.removeProvider("AndroidKeyStore"); Security.removeProvider("AndroidKeyStoreBCWorkaround")
        Security.addProvider(Store())
        Security.insertProviderAt(Workaround(), 1)
    }

    private class Store : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android Keystore") {
        init {
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", "stub.KeyStore", null, null) {
                override fun newInstance(p: Any?): Any = Spi()
            })
            putService(object : Service(this, "KeyPairGenerator", "EC", "stub.KeyPairGenerator", null, null) {
                override fun newInstance(p: Any?): Any = Gen()
            })
        }
    }

    // Real Android also puts this provider first, so Signature picks it for Keystore keys only.
    private class Workaround : Provider("AndroidKeyStoreBCWorkaround", "1.0", "signing with stand-in Keystore keys") {
        init {
            putService(object : Service(this, "Signature", "SHA256withECDSA", "stub.Signature", null, null) {
                override fun newInstance(p: Any?): Any = Sig()
                override fun supportsParameter(p: Any?) = p is StubKey
            })
        }
    }

    private class Sig : SignatureSpi() {
        private val real = Signature.getInstance("SHA256withECDSA", BC)
        override fun engineInitSign(k: PrivateKey) {
            if (k !is StubKey) throw InvalidKeyException("not a Keystore key")
            if (k.authBound && !userAuthenticated) throw UserNotAuthenticatedException("User not authenticated")
            real.initSign(k.inner)
        }
        override fun engineInitVerify(k: PublicKey) = throw InvalidKeyException("sign only")
        override fun engineUpdate(b: Byte) = real.update(b)
        override fun engineUpdate(b: ByteArray, off: Int, len: Int) = real.update(b, off, len)
        override fun engineSign(): ByteArray = real.sign()
        override fun engineVerify(s: ByteArray) = throw UnsupportedOperationException()
        @Deprecated("JCA") override fun engineSetParameter(p: String?, v: Any?) = Unit
        @Deprecated("JCA") override fun engineGetParameter(p: String?): Any? = null
    }

    private class Gen : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
        }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            val pair = KeyPairGenerator.getInstance("EC", BC)
                .apply { initialize(s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            // The key size, purposes and digests in the spec are not read: the curve comes only
            // from its algorithm parameters, else P-256. The real Keystore honours the key size
            // and refuses uses the spec does not allow. The chain holds one self-signed
            // certificate even with a challenge, where a real device returns a longer attestation
            // chain.
            keys[s.keystoreAlias] = Entry(pair, arrayOf(selfSigned(pair, s.keystoreAlias, s.attestationChallenge)), s.isUserAuthenticationRequired)
            return pair
        }
    }

    private fun selfSigned(pair: KeyPair, alias: String, challenge: ByteArray?): X509Certificate {
        val alg = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val now = System.currentTimeMillis()
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(BigInteger.valueOf(now)))
            setSignature(alg); setIssuer(X500Name("CN=$alias")); setSubject(X500Name("CN=$alias"))
            setStartDate(Time(Date(now - 60_000))); setEndDate(Time(Date(now + 365L * 86_400_000)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
            // Android's key description carries the challenge as its fifth field.
            if (challenge != null) setExtensions(Extensions(Extension(ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false,
                DEROctetString(DERSequence(arrayOf(ASN1Integer(3), ASN1Integer(0), ASN1Integer(4), ASN1Integer(0), DEROctetString(challenge)))))))
        }.generateTBSCertificate()
        val sig = Signature.getInstance("SHA256withECDSA", BC).run { initSign(pair.private); update(tbs.encoded); sign() }
        val der = DERSequence(arrayOf(tbs, alg, DERBitString(sig))).encoded
        return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
    }

    private class Spi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.let { StubKey(it.pair.private, it.authBound) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = keys[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.chain?.first()
        /**
         * Gives no creation date, where the real Keystore reports when the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing keys or certificates throws in this stub, while the real Android Keystore
         * accepts imported key and certificate entries.
         */
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = keys.entries.firstOrNull { it.value.chain.first() == cert }?.key
    }
}
