/*
 * Opens the learn page for the next id, URI-encoded so it stays one path segment.
 */
package holdings.metanet.jinbrowser

import android.net.Uri

internal class LearnSubjectNextAction(private val activity: MainActivity, private val next: String) :
    () -> Unit {
    override fun invoke() {
        activity.open("school/learn/" + Uri.encode(next))
    }
}
