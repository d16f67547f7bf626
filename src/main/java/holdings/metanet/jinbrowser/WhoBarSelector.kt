package holdings.metanet.jinbrowser

import org.json.JSONObject

/** First label clears the learner, the last opens the family screen, the rest pick a learner by id. */
internal class WhoBarSelector(private val mainActivity: MainActivity, private val labels: List<String>, private val ks: List<JSONObject>) : (Int) -> Unit {
    /**
     * labels is expected to be ks plus one entry at each end, hence ks[i - 1]; with a single
     * label, index 0 clears the learner.
     */
    override fun invoke(i: Int) {
        when (i) {
            0 -> mainActivity.useLearner("")
            labels.size - 1 -> mainActivity.open("school/family")
            else -> mainActivity.useLearner(ks[i - 1].optString("id"))
        }
    }
}
