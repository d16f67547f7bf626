/*
 * Fetches a page for reader view, extracts its title and body, and hands them to the activity on
 * activity.ui. Both paths mark the reader as tried and no longer loading.
 */
package holdings.metanet.jinbrowser

import holdings.metanet.jincore.JinResolver

/**
 * Reader fetcher: pulls the page off the UI thread and extracts the article
 * title and body; on failure both are left empty.
 */
internal class FetchReader(
  private val url: String,
  private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        try {
          val target = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
          val (status, html) = JinResolver.get(target)
          // A non-200 status yields the title "Article" with an empty body; only an exception
          // clears both.
          val (title, body) = if (status == 200) activity.extractArticle(html) else "Article" to ""
          activity.ui.post {
            activity.readerLoading = false
            activity.readerTitle = title
            activity.readerBody = body
            activity.readerTried = true
            // The state is always stored, but the screen is repainted only while the reader route
            // is showing.
            if (activity.route == "reader") activity.rerender()
          }
        } catch (e: Exception) {
          activity.ui.post {
            activity.readerLoading = false
            activity.readerTitle = ""
            activity.readerBody = ""
            activity.readerTried = true
            if (activity.route == "reader") activity.rerender()
          }
        }
        return
    }
}
