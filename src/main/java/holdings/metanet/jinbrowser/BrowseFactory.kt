/*
 * Creates the Browse store, backed by the app-private shared preferences file named browse.
 */
package holdings.metanet.jinbrowser

import android.content.Context

internal class BrowseFactory(
    private val activity: MainActivity,
) : () -> Browse {
    override fun invoke(): Browse = Browse(activity.getSharedPreferences("browse", Context.MODE_PRIVATE))
}
