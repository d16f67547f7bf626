/*
 * Handles base64url encoding and decoding, parses P-256 public keys from base64url X.509 SPKI
 * bytes, and creates and checks bindings in which a device key signs a node signing key.
 * makeBinding passes the output of P2pProtocol.canon for a map holding only nodeSignKey to a
 * signing function supplied by the caller. It returns Failed, AuthRequired or Bound with a JSON
 * object. verifyBinding rebuilds that same string and checks it with SHA256withECDSA. Signing and
 * checking general messages use NodeKeyProvider and the same key parsing.
 */
package holdings.metanet.jinbrowser

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import kotlin.text.Charsets

import org.json.JSONObject

fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

fun b64urlDecode(s: String): Result<ByteArray> = runCatching {
    val trimmed = s.trim()
    require(trimmed.isNotEmpty()) { "empty input" }
    // Strict mode rejects '+', '/', '=' and whitespace inside the text, so padded or
    // standard-alphabet input fails here and only the lenient variant accepts it.
    require(trimmed.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }) {
        "not base64url"
    }
    // Restores the padding that was removed, for example length 6 gives (4 - 2) % 4 = 2 '=' and
    // length 8 gives 0.
    val pad = (4 - trimmed.length % 4) % 4
    Base64.getUrlDecoder().decode(trimmed + "=".repeat(pad))
}

// Falls back to the MIME decoder (standard alphabet, padding, line breaks) when strict base64url fails.
fun b64urlDecodeLenient(s: String): Result<ByteArray> = b64urlDecode(s).recoverCatching {
    val trimmed = s.trim()
    require(trimmed.isNotEmpty()) { "empty input" }
    Base64.getMimeDecoder().decode(trimmed)
}

fun spkiToB64Url(publicKey: PublicKey): String = b64url(publicKey.encoded)

fun parseP256PublicKey(b64urlKey: String): Result<ECPublicKey> = runCatching {
    val der = b64urlDecode(b64urlKey).getOrThrow()
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
    require(key is ECPublicKey) { "not an EC public key" }
    val fieldSize = key.params?.curve?.field?.fieldSize
    // Only the field size of the curve is checked here.
    require(fieldSize == 256) { "not a P-256 key (field size $fieldSize)" }
    key
}

fun makeBinding(
    devicePubKeyB64Url: String,
    nodePubKeyB64Url: String,
    deviceSign: (canonContentUtf8: String) -> String,
): BindingOutcome {
    if (devicePubKeyB64Url.isBlank()) return BindingOutcome.Failed("devicePubKey empty")
    if (nodePubKeyB64Url.isBlank()) return BindingOutcome.Failed("nodeSignKey empty")

    val canon = try {
        P2pProtocol.canon(mapOf("nodeSignKey" to nodePubKeyB64Url))
    } catch (e: Exception) {
        return BindingOutcome.Failed("canon failed: ${e.message}")
    }

    val sigB64 = try {
        deviceSign(canon)
    } catch (e: Exception) {
        // An auth-related exception anywhere in the cause chain is reported as AuthRequired rather
        // than as a failure.
        return if (e.isAuthNeeded()) BindingOutcome.AuthRequired
        else BindingOutcome.Failed("device sign failed: ${e.message}")
    }
    // A blank signature counts as a failure and never produces a binding.
    if (sigB64.isBlank()) return BindingOutcome.Failed("device sign returned empty signature")

    return BindingOutcome.Bound(
        JSONObject()
            .put("devicePubKey", devicePubKeyB64Url)
            .put("nodeSignKey", nodePubKeyB64Url)
            .put("keyType", "p256")
            .put("bindingSig", sigB64),
    )
}

/**
 * Walks the cause chain from this throwable down to the root.
 */
private fun Throwable.isAuthNeeded(): Boolean {
    var cur: Throwable? = this
    while (cur != null) {
        if (cur is BindingAuthRequired) return true
        val name = cur.javaClass.name
        // Also accept exceptions identified only by class name (e.g. UserNotAuthenticatedException)
        if (name.contains("UserNotAuthenticated")) return true
        cur = cur.cause
    }
    return false
}

fun verifyBinding(
    devicePubKeyB64Url: String,
    nodeSignKeyB64Url: String,
    bindingSigB64: String,
): Boolean = try {
    val pub = parseP256PublicKey(devicePubKeyB64Url).getOrNull() ?: return false
    // The lenient decoding also accepts signatures in standard base64 with padding or line breaks.
    val sig = b64urlDecodeLenient(bindingSigB64).getOrNull() ?: return false
    // This must build the same single-key map as makeBinding, or no valid signature will verify.
    val canon = P2pProtocol.canon(mapOf("nodeSignKey" to nodeSignKeyB64Url)).toByteArray(Charsets.UTF_8)

    val verifier = Signature.getInstance("SHA256withECDSA")
    verifier.initVerify(pub)
    verifier.update(canon)
    // Returns false on a mismatch. Exceptions from malformed keys or signatures are caught below
    // and also give false.
    verifier.verify(sig)
} catch (e: Exception) {
    false
}

/**
 * Signs the raw bytes with the provider and base64url-encodes the result, which
 * verifyMessageB64url checks.
 */
fun signMessageB64url(provider: NodeKeyProvider, canonBytes: ByteArray): String =
    b64url(provider.signBytes(canonBytes))

fun verifyMessageB64url(
    nodePubKeyB64Url: String,
    canonBytes: ByteArray,
    sigB64url: String,
): Boolean = try {
    val pub = parseP256PublicKey(nodePubKeyB64Url).getOrNull() ?: return false
    val sig = b64urlDecodeLenient(sigB64url).getOrNull() ?: return false
    val verifier = Signature.getInstance("SHA256withECDSA")
    verifier.initVerify(pub)
    verifier.update(canonBytes)
    verifier.verify(sig)
} catch (e: Exception) {
    false
}
