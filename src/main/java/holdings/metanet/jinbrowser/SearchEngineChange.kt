/*
 * Saves the chosen search engine to browser preferences under search_engine, then redraws.
 */
package holdings.metanet.jinbrowser

internal class SearchEngineChange(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.browserPrefs().edit().putString("search_engine", it).apply()
        activity.rerender()
    }
}
