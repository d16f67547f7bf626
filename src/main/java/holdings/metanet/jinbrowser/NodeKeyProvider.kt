/*
 * Gives a node's public key and signs bytes with it.
 */
package holdings.metanet.jinbrowser

interface NodeKeyProvider {

    fun nodePublicKeyB64Url(): String

    fun signBytes(data: ByteArray): ByteArray
}
