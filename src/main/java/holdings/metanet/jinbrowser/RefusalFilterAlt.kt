/*
 * Same predicate as RefusalFilter, passing each text to refusal.refused.
 */
package holdings.metanet.jinbrowser

internal class RefusalFilterAlt(private val refusal: SearchRefusal) : (String) -> Boolean {
    override fun invoke(text: String): Boolean = refusal.refused(text)
}
