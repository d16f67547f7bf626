package holdings.metanet.jinbrowser

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Every text under [v], shown or not, in tree order (the tests read screens with it). */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The first view under [v], in tree order, that [p] accepts. */
fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v else
    (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) } }

/**
 * Snackbars switch at once, as they do with a spoken-feedback service on, instead of sliding: on Robolectric's
 * paused clock a slide never ends, so a snackbar shown behind another would never appear.
 */
fun snackbarsWithoutSlides(ctx: Context) = shadowOf(ctx.getSystemService(AccessibilityManager::class.java))
    .setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply { feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN }))
