/*
 * String predicate that is true when the given SearchRefusal refuses the text.
 */
package holdings.metanet.jinbrowser

internal class RefusalFilter(private val refusal: SearchRefusal) : (String) -> Boolean {
    override fun invoke(text: String): Boolean = refusal.refused(text)
}
