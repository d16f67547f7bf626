package holdings.metanet.jinbrowser

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every text under [v], shown or not, in tree order (the tests read screens with it). */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The first view under [v], in tree order, that [p] accepts. */
fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v else
    (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) } }
